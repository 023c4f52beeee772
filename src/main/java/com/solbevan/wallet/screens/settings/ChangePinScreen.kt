/*
 * Runs a three-step PIN change on a Compose screen, with every step typed into the same `pin`
 * buffer from the keypad. A LaunchedEffect keyed on `pin` acts once six digits are in. Depending
 * on `step`, it checks the entry with SeedVault.unlock, stores it as the first new PIN, or
 * compares it and then passes the verified current PIN and the new one to SeedVault.changePin.
 * `working` blocks keypad input while a vault call runs, and `error` turns the dots red and shows
 * a message for 450 ms before the buffer resets. PinDots draws six markers from the buffer length
 * and the error flag.
 */
package com.solbevan.wallet.screens.settings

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
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.SeedVault
import com.solbevan.wallet.ui.atoms.Keypad
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import com.solbevan.wallet.ui.util.ScreenshotBlock
import kotlinx.coroutines.delay

/**
 * Three-step PIN change: verify → pick new → confirm new.
 *
 * On success the caller is notified via [onDone].
 *
 * The app bar's back action calls [onBack].
 */
@Composable
fun ChangePinScreen(onBack: () -> Unit, onDone: () -> Unit) {
    ScreenshotBlock()

    // Steps only move Current to NewFirst to NewConfirm, except on failure. A mismatch goes back
    // to NewFirst, and a failed changePin goes back to Current.
    var step by remember { mutableStateOf(Step.Current) }
    // Holds the PIN that passed unlock, so the final changePin call can present it. It is set only
    // after a successful verify.
    var currentPin by remember { mutableStateOf("") }
    var firstNew by remember { mutableStateOf("") }
    // Shared entry buffer for all three steps. It is cleared on every step change so the next step
    // starts from zero digits.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    // True only while a SeedVault call is in flight. It disables the keypad and shows the hashing
    // note.
    var working by remember { mutableStateOf(false) }

    // The verify step calls SeedVault.unlock to confirm the current PIN
    // before allowing the PIN swap.
    LaunchedEffect(pin) {
        // The effect restarts on every change to `pin`, including the clears below. Those restarts
        // stop here because the length is not six.
        if (pin.length != 6 || working) return@LaunchedEffect
        when (step) {
            Step.Current -> {
                working = true
                // A non-null result is treated as proof that the current PIN is correct.
                val seed = SeedVault.unlock(pin)
                working = false
                if (seed != null) {
                    currentPin = pin
                    pin = ""
                    step = Step.NewFirst
                } else {
                    error = true
                    // Keeps the red dots and error text on screen for 450 ms before the entry is
                    // cleared (at once if a key cancels the wait).
                    try { delay(450) } finally { pin = ""; error = false }
                }
            }
            Step.NewFirst -> {
                // The first new PIN is taken as soon as it has six digits. Its only check is the
                // later comparison.
                firstNew = pin
                pin = ""
                step = Step.NewConfirm
            }
            Step.NewConfirm -> {
                if (pin != firstNew) {
                    error = true
                    // A mismatch discards both new entries. For example, 123456 then 123457
                    // returns to NewFirst with firstNew and pin empty, so the new PIN must be
                    // typed twice again.
                    try { delay(450) } finally { pin = ""; firstNew = ""; step = Step.NewFirst; error = false }
                } else {
                    working = true
                    // Uses the PIN verified in the Current step, not anything typed during the
                    // new-PIN steps.
                    val changed = SeedVault.changePin(currentPin, pin)
                    working = false
                    if (changed) {
                        // Wipe local copies of the PINs before leaving.
                        currentPin = ""
                        firstNew = ""
                        pin = ""
                        onDone()
                    } else {
                        // A failed change resets to Current, so the old PIN has to be verified
                        // again before another attempt.
                        error = true
                        delay(450)
                        pin = ""
                        firstNew = ""
                        step = Step.Current
                        error = false
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .padding(horizontal = WalletSpace.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WalletAppBar(title = "Change PIN", onBack = onBack)
        Spacer(Modifier.height(WalletSpace.lg))
        Text(
            text = when (step) {
                Step.Current -> "Enter your current 6-digit PIN."
                Step.NewFirst -> "Pick a new 6-digit PIN."
                Step.NewConfirm -> "Re-enter the new PIN to confirm."
            },
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = WalletColors.textMid,
            fontSize = 14.sp,
            fontFamily = geist,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(WalletSpace.xxl))
        PinDots(filled = pin.length, error = error)
        // The message is picked from `step` as it stands while `error` is true. Each failure path
        // changes the step only after the 450 ms wait.
        if (error) {
            Spacer(Modifier.height(WalletSpace.md))
            Text(
                text = when (step) {
                    Step.Current -> "Wrong PIN. Try again."
                    Step.NewConfirm -> "Doesn't match. Re-enter the new PIN."
                    else -> "Try again."
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = WalletColors.neg,
                fontSize = 12.sp,
                fontFamily = geistMono,
            )
        }
        if (working) {
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                text = "Hashing with Argon2id…",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = WalletColors.textMute,
                fontSize = 11.sp,
                fontFamily = geistMono,
            )
        }
        // Shown only while a new PIN is being chosen or confirmed.
        if (step == Step.NewFirst || step == Step.NewConfirm) {
            Spacer(Modifier.height(WalletSpace.md))
            Text(
                text = "Biometric unlock will be disabled — re-enable from Settings after the new PIN is set.",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = WalletColors.textFaint,
                fontSize = 12.sp,
                fontFamily = geist,
                lineHeight = 17.sp,
            )
        }
        Spacer(Modifier.weight(1f))
        // Both keypad callbacks check this, so digits pressed during a vault call are dropped.
        val enabled = !working
        // The six-digit cap keeps the buffer from growing past the length the effect waits for.
        Keypad(
            onDigit = { if (enabled && pin.length < 6) pin += it },
            onBackspace = { if (enabled && pin.isNotEmpty()) pin = pin.dropLast(1) },
        )
        Spacer(Modifier.height(WalletSpace.lg))
    }
}

private enum class Step { Current, NewFirst, NewConfirm }

@Composable
private fun PinDots(filled: Int, error: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // A marker is filled when its index is below `filled`. With filled = 3, markers 0 to 2 are
        // solid accent and 3 to 5 are borderHi outlines. When error is true, every marker uses
        // neg, and the full buffer at that moment shows six red filled dots.
        for (i in 0 until 6) {
            val isFilled = i < filled
            val color = when {
                error -> WalletColors.neg
                isFilled -> WalletColors.accent
                else -> WalletColors.borderHi
            }
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .background(if (isFilled) color else Color.Transparent, CircleShape)
                    .border(1.dp, color, CircleShape),
            )
        }
    }
}
