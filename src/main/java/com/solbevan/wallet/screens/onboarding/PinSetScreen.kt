/*
 * Collects a six-digit PIN twice on one screen and hands it to onSet only when both entries match.
 * Keypad callbacks append or remove digits in the pin state. A LaunchedEffect keyed on pin runs
 * each time it changes and acts once it holds six digits: it either stores the first entry and
 * switches to Confirm, or compares the two entries. PinDots draws progress from pin's length and
 * the error flag, and the step chooses the title and help text.
 */
package com.solbevan.wallet.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.ui.atoms.Keypad
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import kotlinx.coroutines.delay

/**
 * Enter takes the first entry and Confirm takes the repeat; any mismatch returns to Enter.
 */
private enum class PinStep { Enter, Confirm }

/**
 * PIN entry / confirmation in one screen — two phases back to back.
 */
@Composable
fun PinSetScreen(onSet: suspend (pin: String) -> Unit) {
    var step by remember { mutableStateOf<PinStep>(PinStep.Enter) }
    // Holds the first entry while the user types the confirmation; it is cleared again on a
    // mismatch.
    var firstPin by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }

    // Because pin is the key, every change cancels the running effect and starts a new one with
    // the latest value.
    LaunchedEffect(pin) {
        // Partial entries, including the empty string set by the resets, end the effect at once.
        if (pin.length != 6) return@LaunchedEffect
        when (step) {
            PinStep.Enter -> {
                // Clearing pin relaunches the effect with an empty value, which exits early, and
                // the dots empty for the second entry.
                firstPin = pin; pin = ""; step = PinStep.Confirm
            }

            PinStep.Confirm -> {
                if (pin == firstPin) {
                    // The state is left untouched here, so the six dots stay filled while onSet
                    // runs.
                    onSet(pin)
                } else {
                    // The six red dots and the message stay up for 450 ms before everything
                    // resets (at once if a key cancels the wait). The user then starts again from
                    // Enter, not just the confirmation.
                    error = true
                    try { delay(450) } finally { pin = ""; firstPin = ""; step = PinStep.Enter; error = false }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .padding(horizontal = WalletSpace.lg),
    ) {
        val title = if (step == PinStep.Enter) "Set a PIN" else "Confirm your PIN"
        WalletAppBar(title = title, subtitle = "Step 4 of 4")
        Spacer(Modifier.height(WalletSpace.lg))
        Text(
            text = if (step == PinStep.Enter) {
                "6 digits. Used to unlock the app every day. Different from your seed phrase."
            } else {
                "Enter the same 6 digits again to confirm."
            },
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = WalletColors.textMid,
            fontSize = 14.sp,
            fontFamily = geist,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(WalletSpace.xxl))
        // After a mismatch pin still has six digits, so PinDots draws all six dots filled in the
        // error colour.
        PinDots(pin.length, error)
        if (error) {
            Spacer(Modifier.height(WalletSpace.md))
            Text(
                text = "Doesn't match. Try again.",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = WalletColors.neg,
                fontSize = 13.sp,
                fontFamily = geist,
            )
        }
        Spacer(Modifier.height(WalletSpace.lg))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            Icon(WalletIcons.fingerprint, contentDescription = null, tint = WalletColors.textMute, modifier = Modifier.size(14.dp))
            Text(
                "Biometric unlock available after setup",
                color = WalletColors.textMute,
                fontSize = 11.5.sp,
                fontFamily = geistMono,
            )
        }
        // Taking all the remaining height pushes the keypad to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        Keypad(
            onDigit = { d -> if (pin.length < 6) pin += d },
            onBackspace = { if (pin.isNotEmpty()) pin = pin.dropLast(1) },
        )
        Spacer(Modifier.height(WalletSpace.lg))
    }
}

/**
 * Always draws six circles, and the first `filled` ones are solid. For example, filled = 2 without
 * error gives two solid accent dots and four outlined in borderHi. Error makes every outline neg,
 * and filled dots are solid neg.
 */
@Composable
private fun PinDots(filled: Int, error: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth(),
    ) {
        for (i in 0 until 6) {
            val active = i < filled
            val color = when {
                error -> WalletColors.neg
                active -> WalletColors.accent
                else -> WalletColors.borderHi
            }
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .background(if (active) color else Color.Transparent, CircleShape)
                    .border(1.dp, color, CircleShape),
            )
        }
    }
}
