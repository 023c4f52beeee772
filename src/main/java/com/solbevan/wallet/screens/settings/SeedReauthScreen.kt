/*
 * Gates the seed-phrase reveal behind a fresh check of the wallet PIN. The PIN is either typed as
 * six digits or decrypted from storage by a cipher that a biometric prompt unlocks. Both routes
 * end in SeedVault.unlock, and only a non-null result calls onApproved. Three Compose state values
 * tie the keypad, the dot row and the fingerprint button together. inFlight blocks keypad input
 * and disables the button while a check runs, error paints the dots red and shows the message, and
 * pin drives both the dots and the typed-PIN check.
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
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
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import com.solbevan.wallet.ui.util.ScreenshotBlock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Re-authentication gate before revealing the seed phrase, with a
 * 6-digit PIN requirement.
 *
 * Two verification paths:
 *  - Tap "Use fingerprint" → biometric prompt → on success the PIN is
 *    decrypted with the authorised cipher and checked via [SeedVault.unlock],
 *    then [onApproved] is called.
 *  - Type the PIN on the keypad → 6 digits → [SeedVault.unlock] → on
 *    success, [onApproved]. A wrong PIN marks the dots red and resets them.
 *
 * On failure of either path, the screen does NOT navigate — the user can
 * retry. After 60 s the [LaunchedEffect] watchdog calls [onBack] unless a
 * verification is in progress.
 */
@Composable
fun SeedReauthScreen(
    onBack:     () -> Unit,
    onApproved: () -> Unit,
) {
    ScreenshotBlock()
    val context = LocalContext.current
    // Null when the context is not a FragmentActivity. The fingerprint row is then hidden (see the
    // biometricAvailable check below), so the activity!! in the biometric flow is only reached
    // from that row.
    val activity = context as? FragmentActivity
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition, so a change to the vault's biometric setting
    // while the screen is open is not picked up.
    val biometricAvailable = remember { SeedVault.isBiometricEnabled() }

    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    var inFlight by remember { mutableStateOf(false) }

    // Watchdog: go back after 60 s unless a verification is in progress.
    LaunchedEffect(Unit) {
        // Runs once per visit. inFlight is checked only at the 60 s mark, so if a check is running
        // then, the screen stays open and no further timeout is scheduled.
        delay(60_000)
        if (!inFlight) onBack()
    }

    // Keyed on pin, so every keystroke cancels the previous run and starts a new one. Only the run
    // that sees exactly six digits calls unlock; typing "123456" checks that string once.
    LaunchedEffect(pin) {
        if (pin.length != 6) return@LaunchedEffect
        inFlight = true
        val seed = SeedVault.unlock(pin)
        inFlight = false
        if (seed != null) onApproved()
        else {
            error = true
            // Keeps the red dots on screen for 450 ms before the PIN clears (at once if a key cancels
            // the wait). The reset of pin then restarts this effect with an empty PIN.
            try { delay(450) } finally { pin = ""; error = false }
        }
    }

    // Rebuilt whenever inFlight flips. pin is read through delegated state, so the lambda always
    // sees the current value. The Int digit is appended as its decimal text (7 becomes "7"), and
    // the length guard caps the PIN at six digits.
    val onKey: (Int) -> Unit = remember(inFlight) {
        { digit ->
            // A new digit starts a new attempt, so an earlier failure's message goes.
            if (!inFlight && pin.length < 6) { pin += digit; error = false }
        }
    }
    // Deleting is ignored while a check runs or when the PIN is already empty.
    val onDel: () -> Unit = remember(inFlight) {
        { if (!inFlight && pin.isNotEmpty()) pin = pin.dropLast(1) }
    }

    val onUseFingerprint: () -> Unit = remember(scope, activity, onApproved) {
        {
            // Set before the coroutine starts, so the button disables and the keypad locks right
            // away, before any suspension.
            inFlight = true
            scope.launch {
                val cipher = SeedVault.biometricDecryptCipher()
                if (cipher == null) {
                    inFlight = false
                    // With no cipher the prompt is never shown. This error is not cleared by the
                    // 450 ms reset in the PIN effect; it stays until the next digit is typed.
                    error = true
                } else {
                    val authed = Biometrics.authoriseCipher(
                        activity = activity!!,
                        title    = "Show seed phrase",
                        subtitle = "Authenticate to view your 24 words",
                        negativeButton = "Cancel",
                        cipher   = cipher,
                    )
                    // A null result, such as a cancelled prompt, only unlocks the UI and shows no
                    // error, so the user can simply retry or type the PIN.
                    if (authed == null) {
                        inFlight = false
                        return@launch
                    }
                    val pinString = SeedVault.decryptPinWithAuthorisedCipher(authed)
                    // If the PIN cannot be decrypted, unlock is skipped, seed stays null and the
                    // error branch runs.
                    val seed = pinString?.let { SeedVault.unlock(it) }
                    inFlight = false
                    if (seed != null) onApproved()
                    else error = true
                }
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(WalletColors.bg).padding(horizontal = WalletSpace.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        WalletAppBar(
            title = "Show seed phrase",
            onBack = onBack,
        )
        Spacer(Modifier.height(WalletSpace.xl))

        Box(
            Modifier.size(84.dp)
                .background(WalletColors.gold.copy(alpha = 0.12f), CircleShape)
                .border(1.dp, WalletColors.gold.copy(alpha = 0.35f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(WalletIcons.eye, null, Modifier.size(36.dp), tint = WalletColors.gold)
        }

        Spacer(Modifier.height(WalletSpace.lg))
        Text("About to show your seed",
            color = WalletColors.text, fontFamily = geist, fontWeight = FontWeight.SemiBold, fontSize = 22.sp)
        Spacer(Modifier.height(WalletSpace.sm))
        Text("Make sure no-one is looking at your screen. Anyone who sees these 24 words owns your coins.",
            color = WalletColors.textMute, fontFamily = geist, fontSize = 14.sp, lineHeight = 20.sp)

        Spacer(Modifier.height(WalletSpace.xl))

        // Without enrolled biometrics or a FragmentActivity, the keypad is the only route.
        if (biometricAvailable && activity != null) {
            Row(
                Modifier.fillMaxWidth()
                    .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                    .border(1.dp, WalletColors.borderHi, RoundedCornerShape(WalletRadius.lg))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(WalletIcons.fingerprint, null, Modifier.size(28.dp), tint = WalletColors.accent)
                Spacer(Modifier.size(12.dp))
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("Authenticate to continue",
                        color = WalletColors.text, fontFamily = geist, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text("Fingerprint or PIN below",
                        color = WalletColors.textMute, fontFamily = geist, fontSize = 12.sp)
                }
                // The label switches to an ellipsis while any check runs, including a typed-PIN
                // check, because both routes share inFlight.
                Btn(
                    if (inFlight) "…" else "Use fingerprint",
                    onClick = onUseFingerprint,
                    variant = BtnVariant.Primary,
                    size    = BtnSize.Sm,
                    enabled = !inFlight,
                )
            }
            Spacer(Modifier.height(WalletSpace.md))
            Text("…or type your PIN to view",
                color = WalletColors.textMute, fontFamily = geist, fontSize = 12.sp)
        }

        Spacer(Modifier.height(WalletSpace.sm))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // Dot i is filled when i is less than the PIN length; with pin "123", dots 0 to 2 are
            // filled. error takes precedence over the fill colour, so all six outlines turn red,
            // empty dots included.
            repeat(6) { i ->
                val filled = i < pin.length
                val color = when {
                    error  -> WalletColors.neg
                    filled -> WalletColors.accent
                    else   -> WalletColors.borderHi
                }
                Box(
                    Modifier
                        .size(14.dp)
                        .background(if (filled) color else Color.Transparent, CircleShape)
                        .border(1.dp, color, CircleShape)
                )
            }
        }

        // The same message covers both routes, since error does not record which route failed.
        if (error) {
            Spacer(Modifier.height(WalletSpace.sm))
            Text("Wrong PIN or biometric failed. Try again.",
                color = WalletColors.neg, fontFamily = geistMono, fontSize = 12.sp)
        }

        // The weighted spacer takes the leftover height, pushing the keypad and Cancel to the
        // bottom.
        Spacer(Modifier.weight(1f))
        Keypad(onDigit = onKey, onBackspace = onDel)

        Spacer(Modifier.height(WalletSpace.md))
        // Calls onBack directly, even while a check is in progress.
        Btn("Cancel", onClick = onBack, variant = BtnVariant.Ghost, size = BtnSize.Md, fullWidth = true)
        Spacer(Modifier.height(WalletSpace.lg))
    }
}
