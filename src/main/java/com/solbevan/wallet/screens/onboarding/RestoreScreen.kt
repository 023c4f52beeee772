/*
 * Renders the wallet restore step, where the user gathers a 24-word seed phrase into numbered
 * slots by typing, tapping word suggestions, pasting from the clipboard or scanning a QR code. The
 * screen's remembered state (the word list, the active slot index and two error messages) is
 * passed as MutableState into top-level helpers that replace or update it, and Compose redraws
 * from the new values. Changing the active index moves keyboard focus to that slot and scrolls it
 * into view. Continue is enabled only when every slot holds a word that Bip39.isWord accepts, and
 * the joined phrase must also pass Mnemonic.fromString before the onboarding session is loaded and
 * onRestored is called.
 */
package com.solbevan.wallet.screens.onboarding

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.Bip39
import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.data.QrScanResult
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import com.solbevan.wallet.ui.util.ScreenshotBlock
import org.pelrador.Mnemonic

/**
 * onScanQr only starts a scan; the scanned text comes back later through QrScanResult.result,
 * which the effect below consumes. onRestored is called only after tryFinish has validated the
 * phrase and loaded it into OnboardingSession.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RestoreScreen(
    onBack: () -> Unit,
    onScanQr: () -> Unit,
    onRestored: () -> Unit,
) {
    ScreenshotBlock()
    val ctx = LocalContext.current
    // Always 24 entries, one per slot; paste and scan assign a parsed list only after checking
    // that it has exactly 24 words, so indexing by slot stays in range.
    val words = remember { mutableStateOf(List(24) { "" }) }
    // Kept within 0..23: Next and suggestion taps advance only while below 23, and a full paste or
    // scan jumps to 23.
    val activeIdx = remember { mutableStateOf(0) }
    val pasteError = remember { mutableStateOf<String?>(null) }
    val finishError = remember { mutableStateOf<String?>(null) }

    // One focus requester per slot.
    val focusers = remember { List(24) { FocusRequester() } }
    // Parallel to focusers, so bringers[i] scrolls slot i into view.
    val bringers = remember { List(24) { BringIntoViewRequester() } }

    // Keyed on the active index, so it runs on first composition (slot 0 gets focus) and again on
    // every slot change; runCatching absorbs a failed focus or scroll request, for example when
    // the requester is not attached yet.
    LaunchedEffect(activeIdx.value) {
        runCatching { focusers[activeIdx.value].requestFocus() }
        runCatching { bringers[activeIdx.value].bringIntoView() }
    }

    // Consume any scanned phrase and auto-fill the slots.
    val scanResult = QrScanResult.result
    LaunchedEffect(scanResult) {
        // The result is acknowledged before parsing, so a bad scan is also handled only once.
        val raw = QrScanResult.result ?: return@LaunchedEffect
        QrScanResult.acknowledged()
        val parsed = Bip39.parsePaste(ctx, raw)
        // Unlike paste, a scan with any unknown word is rejected outright; a 12-word code shows
        // "Got 12 word(s)", while 24 words with typos also end up here and report "Got 24
        // word(s)".
        if (parsed.words.size == 24 && parsed.invalidIndices.isEmpty()) {
            words.value = parsed.words
            activeIdx.value = 23
            pasteError.value = null
        } else {
            pasteError.value = "Scanned QR isn't a 24-word seed. Got ${parsed.words.size} word(s)."
        }
    }

    // Counts only slots whose trimmed text is a known word; with 20 valid, 2 misspelled and 2
    // empty slots, filled is 20 and the button reads "Continue · 4 more words".
    val filled = words.value.count { it.trim().isNotEmpty() && Bip39.isWord(ctx, it.trim()) }
    val allFilled = filled == 24
    val activeWord = words.value[activeIdx.value]
    // Recomputed only when the active slot's text changes, and at most 6 are requested.
    val suggestions = remember(activeWord) { Bip39.suggestions(ctx, activeWord, 6) }

    // imePadding comes before verticalScroll so the scrolling area shrinks above the keyboard
    // instead of being hidden behind it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
    ) {
        WalletAppBar(title = "Restore wallet", subtitle = "Step 1 of 4", onBack = onBack)
        Spacer(Modifier.height(WalletSpace.md))
        Text(
            text = "Enter your 24-word seed phrase. Tap a suggestion as you type to fill the next slot.",
            color = WalletColors.textMid,
            fontSize = 14.sp,
            fontFamily = geist,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(WalletSpace.lg))

        // Quick-fill row: Paste + Scan.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            Btn(
                label = "Paste",
                onClick = { handlePaste(ctx, pasteError, words, activeIdx) },
                modifier = Modifier.weight(1f),
                variant = BtnVariant.Secondary,
                size = BtnSize.Md,
            )
            Btn(
                label = "Scan QR",
                onClick = onScanQr,
                modifier = Modifier.weight(1f),
                variant = BtnVariant.Secondary,
                size = BtnSize.Md,
            )
        }
        // Shows errors from both paste and scan.
        if (pasteError.value != null) {
            Spacer(Modifier.height(WalletSpace.sm))
            Text(pasteError.value!!, color = WalletColors.neg, fontSize = 12.sp, fontFamily = geist)
        }
        Spacer(Modifier.height(WalletSpace.lg))

        // 12-row grid of 2 slots each.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Slots fill column-first: row r holds index r on the left and r + 12 on the right, so
            // row 0 shows slots 01 and 13, and slots 01–12 run down the left column.
            for (row in 0 until 12) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    val leftIdx = row
                    val rightIdx = row + 12
                    WordSlot(
                        index = leftIdx,
                        value = words.value[leftIdx],
                        active = activeIdx.value == leftIdx,
                        invalid = isInvalid(ctx, words, leftIdx),
                        focusRequester = focusers[leftIdx],
                        bringIntoViewRequester = bringers[leftIdx],
                        onValueChange = { v -> setWord(words, finishError, leftIdx, v) },
                        onFocus = { activeIdx.value = leftIdx },
                        onNext = { if (leftIdx < 23) activeIdx.value = leftIdx + 1 },
                        modifier = Modifier.weight(1f),
                    )
                    WordSlot(
                        index = rightIdx,
                        value = words.value[rightIdx],
                        active = activeIdx.value == rightIdx,
                        invalid = isInvalid(ctx, words, rightIdx),
                        focusRequester = focusers[rightIdx],
                        bringIntoViewRequester = bringers[rightIdx],
                        onValueChange = { v -> setWord(words, finishError, rightIdx, v) },
                        onFocus = { activeIdx.value = rightIdx },
                        onNext = { if (rightIdx < 23) activeIdx.value = rightIdx + 1 },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        Spacer(Modifier.height(WalletSpace.md))
        Text(
            text = "$filled / 24 valid words",
            color = WalletColors.textMute,
            fontSize = 12.sp,
            fontFamily = geistMono,
            letterSpacing = 0.04.em,
        )
        Spacer(Modifier.height(WalletSpace.md))

        // Word suggestion strip for the active slot.
        if (suggestions.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip writes into whichever slot is active at tap time, then advances.
                suggestions.forEach { s ->
                    SuggestionChip(s) { pickSuggestion(activeIdx, words, finishError, s) }
                }
            }
        } else {
            Text(
                text = "Suggestions appear as you type into a slot.",
                color = WalletColors.textFaint,
                fontSize = 12.sp,
                fontFamily = geist,
            )
        }

        // Cleared by any edit through setWord, so a checksum error disappears as soon as the user
        // changes a word.
        if (finishError.value != null) {
            Spacer(Modifier.height(WalletSpace.md))
            Text(finishError.value!!, color = WalletColors.neg, fontSize = 13.sp, fontFamily = geist, lineHeight = 18.sp)
        }

        Spacer(Modifier.height(WalletSpace.xl))
        // Every word being in the list does not guarantee a valid phrase, so tryFinish still
        // checks the whole phrase after the button becomes enabled.
        Btn(
            label = if (allFilled) "Continue" else "Continue · ${24 - filled} more words",
            onClick = { tryFinish(words, onRestored, finishError) },
            variant = BtnVariant.Primary,
            size = BtnSize.Md,
            enabled = allFilled,
            fullWidth = true,
        )
    }
}

/**
 * Returns false for blank slots so unfilled slots are not painted red.
 */
private fun isInvalid(ctx: Context, words: MutableState<List<String>>, index: Int): Boolean {
    val w = words.value[index].trim()
    if (w.isEmpty()) return false
    return !Bip39.isWord(ctx, w)
}

/**
 * Builds a new list instead of mutating the current one, because assigning a fresh value is what
 * the state change is seen by; it also clears finishError but leaves pasteError as it was.
 */
private fun setWord(
    words: MutableState<List<String>>,
    finishError: MutableState<String?>,
    index: Int,
    raw: String,
) {
    val next = words.value.toMutableList()
    next[index] = raw
    words.value = next
    finishError.value = null
}

/**
 * Fills the active slot and then moves to the next one, staying on index 23 for the last slot.
 */
private fun pickSuggestion(
    activeIdx: MutableState<Int>,
    words: MutableState<List<String>>,
    finishError: MutableState<String?>,
    s: String,
) {
    setWord(words, finishError, activeIdx.value, s)
    if (activeIdx.value < 23) activeIdx.value = activeIdx.value + 1
}

/**
 * Order matters: the old error is cleared first, a blank clipboard or a count other than 24 stops
 * without touching any slot, and only then are the words distributed.
 */
private fun handlePaste(
    ctx: Context,
    pasteError: MutableState<String?>,
    words: MutableState<List<String>>,
    activeIdx: MutableState<Int>,
) {
    pasteError.value = null
    val clip = clipboardText(ctx)
    if (clip.isNullOrBlank()) {
        pasteError.value = "Clipboard is empty."
        return
    }
    val parsed = Bip39.parsePaste(ctx, clip)
    // A 12-word paste yields "Expected 24 words, got 12." and the slots keep their current
    // contents.
    if (parsed.words.size != 24) {
        pasteError.value = "Expected 24 words, got ${parsed.words.size}."
        return
    }
    if (parsed.invalidIndices.isNotEmpty()) {
        // Distribute first, then jump active to the first invalid slot so the
        // user can fix it.
        words.value = parsed.words
        // For example, 24 words with typos at indices 5 and 17 fill every slot, move focus to
        // index 5 and report "2 word(s) not in BIP-39 list".
        activeIdx.value = parsed.invalidIndices.first()
        pasteError.value = "${parsed.invalidIndices.size} word(s) not in BIP-39 list — fix the red slots."
        return
    }
    words.value = parsed.words
    activeIdx.value = 23
    pasteError.value = null
}

private fun tryFinish(
    words: MutableState<List<String>>,
    onRestored: () -> Unit,
    finishError: MutableState<String?>,
) {
    // Each slot is trimmed and lowercased and joined with single spaces, so the checked phrase
    // does not depend on the case or padding of pasted words.
    val phrase = words.value.joinToString(" ") { it.trim().lowercase() }
    // Validate the phrase before handing it to the onboarding session.
    runCatching { Mnemonic.fromString(phrase) }
        .onSuccess {
            OnboardingSession.loadFromVault(phrase)
            onRestored()
        }
        .onFailure {
            finishError.value =
                "Not a valid 24-word seed phrase. Check the words you wrote down — even one letter off invalidates the checksum."
        }
}

/**
 * Holds no state of its own: text, highlight and validity come from the caller, and edits, focus
 * gains and Next presses are reported back through callbacks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WordSlot(
    index: Int,
    value: String,
    active: Boolean,
    invalid: Boolean,
    focusRequester: FocusRequester,
    bringIntoViewRequester: BringIntoViewRequester,
    onValueChange: (String) -> Unit,
    onFocus: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .background(
                if (active) WalletColors.accent.copy(alpha = 0.06f) else WalletColors.surface,
                RoundedCornerShape(WalletRadius.md),
            )
            .border(
                1.dp,
                when {
                    // Invalid takes precedence, so an active slot with an unknown word still shows
                    // the red border.
                    invalid -> WalletColors.neg.copy(alpha = 0.55f)
                    active -> WalletColors.accent
                    else -> WalletColors.border
                },
                RoundedCornerShape(WalletRadius.md),
            )
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Shows the 1-based slot number padded to two digits: index 0 shows "01" and index 23
        // shows "24".
        Text(
            text = "%02d".format(index + 1),
            color = WalletColors.textFaint,
            fontSize = 10.sp,
            fontFamily = geistMono,
            letterSpacing = 0.04.em,
        )
        BasicTextField(
            value = value,
            // Strip whitespace + lowercase as the user types.
            onValueChange = { typed -> onValueChange(typed.filter { !it.isWhitespace() }.lowercase()) },
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .onFocusChanged { if (it.isFocused) onFocus() },
            textStyle = TextStyle(
                color = if (invalid) WalletColors.neg else WalletColors.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geistMono,
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = if (index == 23) ImeAction.Done else ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(
                onNext = { onNext() },
                onDone = { /* handled by footer button */ },
            ),
            singleLine = true,
            cursorBrush = SolidColor(WalletColors.accent),
        )
    }
}

@Composable
private fun SuggestionChip(text: String, onClick: () -> Unit) {
    // A 999.dp corner radius is far larger than the chip, so the ends are fully rounded into a
    // pill.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .background(WalletColors.surface, RoundedCornerShape(999.dp))
            .border(1.dp, WalletColors.accent.copy(alpha = 0.6f), RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            text = text,
            color = WalletColors.accent,
            fontSize = 13.sp,
            fontFamily = geistMono,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Reads only the first clip item; returns null when there is no clip or the item has no text,
 * which handlePaste reports as an empty clipboard.
 */
private fun clipboardText(ctx: Context): String? {
    val mgr = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = mgr.primaryClip ?: return null
    val item = clip.getItemAt(0) ?: return null
    return item.text?.toString()
}
