/*
 * Takes the user from PIN confirmation to a stored biometric unlock token, all within one
 * composable. Keypad taps grow the `pin` string, and a LaunchedEffect keyed on it checks the PIN
 * against SeedVault once six digits are in. On success it keeps the PIN in `verifiedPin` and
 * advances `phase`. A second LaunchedEffect keyed on `phase` then gets a cipher from SeedVault,
 * has Biometrics authorise it, and hands the authorised cipher and the kept PIN back to SeedVault.
 * Any failure along that chain sets `errorMsg` and the Failed phase, which the layout renders in
 * red with retry and cancel buttons.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.solbevan.wallet.data.Biometrics
import com.solbevan.wallet.data.SeedVault
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.atoms.Keypad
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import com.solbevan.wallet.ui.util.ScreenshotBlock
import kotlinx.coroutines.delay

/**
 * Enable biometric unlock. Requires the user to confirm their PIN once
 * before the fingerprint prompt fires. The flow is a state machine:
 *
 *  1. EnterPin   — user types 6-digit PIN on our keypad.
 *  2. RunPrompt  — once the PIN is verified, fire the biometric prompt
 *                  with the cipher supplied by SeedVault.
 *  3. Failed     — surface the error and offer a retry.
 */
@Composable
fun EnableBiometricScreen(onBack: () -> Unit, onDone: () -> Unit) {
    ScreenshotBlock()
    val ctx = LocalContext.current
    // A context that is not a FragmentActivity leaves this null, and the RunPrompt step then fails
    // with the "Couldn't reach biometric" message instead of showing a prompt.
    val activity = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()

    var pin by remember { mutableStateOf("") }
    var wrongPin by remember { mutableStateOf(false) }
    // Holds the PIN only between a successful check and the end of the prompt step. It is cleared
    // on success and on retry so it does not outlive the flow.
    var verifiedPin by remember { mutableStateOf<String?>(null) }
    var phase by remember { mutableStateOf(Phase.EnterPin) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Once six digits are entered, validate by attempting an unlock.
    LaunchedEffect(pin) {
        // The effect restarts on every change to `pin`, including the clears below, so this guard
        // makes it act only at exactly six digits and only while entering.
        if (phase != Phase.EnterPin || pin.length != 6) return@LaunchedEffect
        // Any non-null result from unlock counts as a correct PIN; the returned value itself is
        // discarded.
        val ok = SeedVault.unlock(pin) != null
        if (ok) {
            verifiedPin = pin
            // Clearing `pin` restarts this effect, but the phase change on the next line makes
            // that rerun return at the guard.
            pin = ""
            phase = Phase.RunPrompt
        } else {
            wrongPin = true
            // Keeps the red dots and "Wrong PIN." visible for 450 ms. Extra digits are ignored
            // meanwhile because the PIN is still six long; a backspace ends the wait at once.
            try { delay(450) } finally { pin = ""; wrongPin = false }
        }
    }

    // Fire the prompt once we've moved into RunPrompt.
    LaunchedEffect(phase) {
        if (phase != Phase.RunPrompt) return@LaunchedEffect
        // The effect works from this local copy, so later writes to `verifiedPin` while the prompt
        // is suspended cannot change the PIN that gets stored.
        val pinSnapshot = verifiedPin
        if (pinSnapshot == null || activity == null) {
            errorMsg = "Couldn't reach biometric. Tap retry."
            phase = Phase.Failed
            return@LaunchedEffect
        }
        // runCatching turns any exception from key setup into null, and that null is reported as a
        // Keystore failure.
        val cipher = runCatching { SeedVault.biometricEncryptCipher() }.getOrNull()
        if (cipher == null) {
            errorMsg = "Couldn't initialise Keystore key."
            phase = Phase.Failed
            return@LaunchedEffect
        }
        val authorised = Biometrics.authoriseCipher(
            activity = activity,
            title = "Enable biometric unlock",
            subtitle = "Confirm with your fingerprint",
            negativeButton = "Cancel",
            cipher = cipher,
        )
        // Every null result from authoriseCipher is reported as a cancellation, whatever the
        // underlying cause.
        if (authorised == null) {
            errorMsg = "Biometric prompt cancelled."
            phase = Phase.Failed
            return@LaunchedEffect
        }
        val res = runCatching {
            SeedVault.enableBiometricWithAuthorisedCipher(authorised, pinSnapshot)
        }
        res.exceptionOrNull()?.let {
            // If the exception carries no message, the text reads "(unknown)".
            errorMsg = "Couldn't store biometric token (${it.message ?: "unknown"})."
            phase = Phase.Failed
            return@LaunchedEffect
        }
        verifiedPin = null
        onDone()
    }

    Column(
        Modifier.fillMaxSize().background(WalletColors.bg).padding(WalletSpace.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        WalletAppBar(title = "Enable biometric", onBack = onBack)

        Spacer(Modifier.height(WalletSpace.xl))
        Icon(
            WalletIcons.fingerprint,
            contentDescription = null,
            tint = WalletColors.accent,
            modifier = Modifier.size(48.dp),
        )
        Spacer(Modifier.height(WalletSpace.md))
        // In the Failed phase, `errorMsg` supplies the text, with a generic fallback in case it
        // was never set.
        Text(
            when (phase) {
                Phase.EnterPin -> "Confirm your current PIN to enable biometric unlock."
                Phase.RunPrompt -> "Confirm with your fingerprint…"
                Phase.Failed -> errorMsg ?: "Something went wrong."
            },
            color = if (phase == Phase.Failed) WalletColors.neg else WalletColors.textMid,
            fontSize = 14.sp,
            fontFamily = geist,
            lineHeight = 20.sp,
        )

        Spacer(Modifier.height(WalletSpace.xl))
        if (phase == Phase.EnterPin) {
            PinDots(count = pin.length, error = wrongPin)
            if (wrongPin) {
                Spacer(Modifier.height(WalletSpace.md))
                Text("Wrong PIN.", color = WalletColors.neg, fontSize = 12.sp, fontFamily = geistMono)
            }
        }

        // The weighted spacer takes up the leftover height, so the keypad or the buttons sit at
        // the bottom of the screen.
        Spacer(Modifier.weight(1f))

        if (phase == Phase.EnterPin) {
            Keypad(
                onDigit = { d -> if (pin.length < 6) pin += d },
                onBackspace = { if (pin.isNotEmpty()) pin = pin.dropLast(1) },
            )
        } else if (phase == Phase.Failed) {
            Btn(
                label = "Try again",
                onClick = {
                    // Reset to EnterPin so the user re-validates.
                    verifiedPin = null
                    errorMsg = null
                    phase = Phase.EnterPin
                },
                variant = BtnVariant.Primary,
                size = BtnSize.Md,
                fullWidth = true,
            )
            Spacer(Modifier.height(WalletSpace.sm))
            Btn(
                label = "Cancel",
                onClick = onBack,
                variant = BtnVariant.Ghost,
                size = BtnSize.Md,
                fullWidth = true,
            )
        }
        Spacer(Modifier.height(WalletSpace.lg))
    }
}

private enum class Phase { EnterPin, RunPrompt, Failed }

@Composable
private fun PinDots(count: Int, error: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed six matches the length that the validation effect and the keypad cap both
        // check.
        repeat(6) { i ->
            val filled = i < count
            val color = when {
                error -> WalletColors.neg
                filled -> WalletColors.accent
                else -> WalletColors.borderHi
            }
            Box(
                Modifier.size(14.dp)
                    .background(if (filled) color else Color.Transparent, CircleShape)
                    .border(1.dp, color, CircleShape),
            )
        }
    }
}
