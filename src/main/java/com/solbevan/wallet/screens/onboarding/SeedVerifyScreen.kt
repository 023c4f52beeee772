/*
 * Runs the seed-phrase verification step: the word indices come from OnboardingSession, and the
 * screen keeps the typed words, the confirmed indices and the last rejected entries in Compose
 * state. Only unconfirmed, non-blank entries are sent to the session for checking. Each target
 * index gets a VerifyWordRow whose border, lock and error text follow that state. The bottom
 * button changes from "Check words" to "Continue" once every target is confirmed, and only
 * "Continue" calls onVerified.
 */
package com.solbevan.wallet.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import com.solbevan.wallet.ui.util.ScreenshotBlock

/**
 * Step 3 — verify. The user must type the words at the indices chosen by
 * [OnboardingSession]; "Continue" is offered only once every one is confirmed.
 */
@Composable
fun SeedVerifyScreen(
    onBack: () -> Unit,
    onVerified: () -> Unit,
) {
    ScreenshotBlock()
    // A null index list is treated the same as an empty one.
    val targets = OnboardingSession.verifyIndices ?: emptyList()
    // The early return comes after ScreenshotBlock, so that call still runs. With no targets no
    // layout is emitted and onVerified can never be reached.
    if (targets.isEmpty()) return  // nothing to verify

    // Every target index starts with an empty string, so the map's keys are exactly the target
    // indices.
    var entered by remember { mutableStateOf<Map<Int, String>>(targets.associateWith { "" }.toMutableMap()) }
    // Indices are added here once the session accepts them and are never removed.
    var confirmedSet by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var failedCheck by remember { mutableStateOf(0) }
    // The entries the last check found wrong; a word typed or edited since is not marked.
    var wrongEntries by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // Only the "Check words" button calls this. It changes state and never navigates on its own.
    fun checkNow() {
        // Example: with targets [3, 7, 12], confirmed {3} and entries {3:"a", 7:" ", 12:"b"}, only
        // {12:"b"} is sent. Index 7 is blank after trimming. Values are sent as typed, because
        // trim is used only for the blank test.
        val toCheck = entered.filterKeys { it !in confirmedSet }.filterValues { it.trim().isNotEmpty() }
        // Returning here leaves failedCheck and wrongEntries unchanged, so any existing red marks
        // stay as they are.
        if (toCheck.isEmpty()) return
        // The session returns the indices that did not match.
        val wrong = OnboardingSession.checkVerifyEntries(toCheck)
        // Example: if {7, 12} were sent and the session returns [12], then 7 is newly confirmed.
        val newMatches = toCheck.keys - wrong.toSet()
        if (newMatches.isNotEmpty()) confirmedSet = confirmedSet + newMatches
        // This counts only checks with a wrong entry. It is only read as "> 0" to turn on
        // wrong-word marking.
        if (wrong.isNotEmpty()) failedCheck++
        wrongEntries = toCheck.filterKeys { it in wrong }
    }
    // The check compares counts, so progress is complete when the confirmed set is as large as the
    // target list.
    val allCorrect = confirmedSet.size == targets.size

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WalletAppBar(
            title = "Verify your phrase",
            subtitle = "Step 3 of 4",
            onBack = onBack,
        )

        Spacer(Modifier.height(WalletSpace.md))

        Text(
            text = "To prove you've written it down, type these three words exactly as they appear on your paper.",
            color = WalletColors.textMid,
            fontFamily = geist,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )

        Spacer(Modifier.height(WalletSpace.xl))

        // Build a fresh Map on each edit so the state change is observed.
        targets.forEach { idx ->
            VerifyWordRow(
                index = idx,
                word = entered[idx] ?: "",
                onWordChange = remember(idx) {
                    { v: String ->
                        val newMap = entered.toMutableMap().apply { this[idx] = v }
                        // The remembered lambda reads the delegated entered state when it is
                        // called, not when it is created. Keying it on idx therefore never writes
                        // into a stale map.
                        entered = newMap
                    }
                },
                isCorrect = idx in confirmedSet,
                isWrong = failedCheck > 0 && idx !in confirmedSet &&
                    entered[idx]?.trim()?.isNotEmpty() == true && entered[idx] == wrongEntries[idx],
            )
            // The isWrong test above marks a row red only after a check has failed, while the row
            // is unconfirmed and non-blank, and only while its text equals the rejected text
            // exactly. Example: if "apple" was rejected and the user edits it to "apples", the
            // mark clears until the next check.
            Spacer(Modifier.height(WalletSpace.md))
        }

        Spacer(Modifier.height(WalletSpace.lg))

        // The counter is built from the same two sizes that decide allCorrect, so it turns green
        // at the moment the button switches.
        Text(
            text = "${confirmedSet.size} of ${targets.size} words confirmed",
            color = if (allCorrect) WalletColors.pos else WalletColors.textMute,
            fontFamily = geistMono,
            fontSize = 11.sp,
            letterSpacing = 0.12.em,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )

        Spacer(Modifier.height(WalletSpace.lg))

        if (!allCorrect) {
            // Pressing this with only blank or already-confirmed entries does nothing, because
            // checkNow returns early.
            Btn(
                label = "Check words",
                onClick = ::checkNow,
                variant = BtnVariant.Outline,
                size = BtnSize.Lg,
                fullWidth = true,
            )
        } else {
            Btn(
                label = "Continue",
                onClick = onVerified,
                variant = BtnVariant.Primary,
                size = BtnSize.Lg,
                fullWidth = true,
            )
        }

        Spacer(Modifier.height(WalletSpace.lg))
    }
}

/**
 * Holds no state of its own. It shows a numbered label, an input field, a check icon when the word
 * is confirmed, and an error line when it is wrong, all driven by the caller's flags.
 */
@Composable
private fun VerifyWordRow(
    index: Int,
    word: String,
    onWordChange: (String) -> Unit,
    isCorrect: Boolean,
    isWrong: Boolean,
) {
    // A confirmed row always shows the positive border, even if isWrong were also true.
    val borderColor = when {
        isCorrect -> WalletColors.pos
        isWrong -> WalletColors.neg
        else -> WalletColors.borderHi
    }
    Column {
        // The index is zero-padded to two digits: 3 becomes "Word 03" and 12 stays "Word 12".
        Text(
            text = "Word ${index.toString().padStart(2, '0')}",
            color = WalletColors.textFaint,
            fontFamily = geistMono,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.12.em,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.bg, RoundedCornerShape(WalletRadius.md))
                .border(1.dp, borderColor, RoundedCornerShape(WalletRadius.md))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Two guards lock a confirmed word: the field is disabled, and the remembered handler
            // drops edits. Keying the handler on isCorrect rebuilds it once the row is confirmed.
            // Capitalization and autocorrect are off so the keyboard does not alter the typed
            // word. The Done action has no keyboard handler here, so it does not run a check.
            BasicTextField(
                value = word,
                onValueChange = remember(isCorrect, onWordChange) { { v: String -> if (!isCorrect) onWordChange(v) } },
                modifier = Modifier.weight(1f),
                enabled = !isCorrect,
                textStyle = TextStyle(
                    color = WalletColors.text,
                    fontFamily = geistMono,
                    fontSize = 16.sp,
                ),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
                cursorBrush = SolidColor(WalletColors.accent),
            )
            // The icon's content description gives the confirmation to accessibility services as
            // well as through the colour.
            if (isCorrect) {
                Icon(
                    imageVector = WalletIcons.check,
                    contentDescription = "Correct",
                    tint = WalletColors.pos,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // This hint appears under the same conditions as the red border. The caller clears it as
        // soon as the text differs from the rejected entry.
        if (isWrong) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Doesn't match. Check the word number on your paper.",
                color = WalletColors.neg,
                fontFamily = geist,
                fontSize = 12.sp,
            )
        }
    }
}
