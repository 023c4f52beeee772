/*
 * Renders the wallet's PIN unlock screen, which unlocks by fingerprint or by a 6-digit PIN and
 * applies growing lockouts and a forced wipe after repeated failures. Keypad presses build the pin
 * state, and a LaunchedEffect keyed on pin runs once six digits are in. It asks SeedVault to
 * unlock and, on failure, records the attempt with PinPolicy, which returns the new fail count and
 * an optional lockout length. Both fingerprint paths decrypt the stored PIN through an authorised
 * cipher and pass it to the same SeedVault.unlock call. Every success path calls
 * PinPolicy.recordSuccess before handing the unlock result to onUnlocked.
 */
package com.solbevan.wallet.screens.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.solbevan.wallet.data.Biometrics
import com.solbevan.wallet.data.PinPolicy
import com.solbevan.wallet.data.SeedVault
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.atoms.Keypad
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import com.solbevan.wallet.ui.util.ScreenshotBlock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Blocks screenshots while the lock screen is shown.
@Composable
fun LockScreen(onUnlocked: (String) -> Unit, onForcedWipe: () -> Unit = {}) {
    ScreenshotBlock()
    val ctx = LocalContext.current
    // The biometric prompt needs a FragmentActivity; without one only the PIN is offered.
    val activity = ctx as? FragmentActivity
    // Scope for the tap-to-retry fingerprint prompt, which is launched from a click handler rather
    // than from an effect.
    val scope = rememberCoroutineScope()
    // Digits typed so far; the keypad caps the length at 6, and reaching 6 triggers the unlock
    // attempt.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    // Seeded from PinPolicy so the remaining-attempts text and the wipe banner reflect failures
    // from earlier visits.
    var fails by remember { mutableStateOf(PinPolicy.consecutiveFails(ctx)) }
    // Read at start so a lockout already in force is shown at once and disables the keypad.
    var lockedUntilMs by remember { mutableStateOf(PinPolicy.lockedUntil(ctx)) }
    // Current time, refreshed by the tick loop so the countdown recomposes.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    var showWipeWarn by remember { mutableStateOf(false) }
    // Set by the dialog button; because it is remembered, it only lasts for this visit to the
    // screen.
    var wipeWarnAcknowledged by remember { mutableStateOf(false) }

    // Prompt for the fingerprint automatically, at most once per lock-screen visit
    // (biometricTried). A cancelled or failed prompt falls back to the tappable
    // "Use fingerprint" link below. biometricEnabled goes false only when no usable
    // decrypt cipher can be obtained, which hides that link.
    var biometricTried by remember { mutableStateOf(false) }
    var biometricEnabled by remember { mutableStateOf(SeedVault.isBiometricEnabled()) }

    // Tick countdowns every 500ms while locked-out.
    LaunchedEffect(lockedUntilMs) {
        // Keyed on lockedUntilMs, so the loop starts when a lockout is set, and a null value ends
        // it without doing anything.
        while (lockedUntilMs != null) {
            now = System.currentTimeMillis()
            // When the lockout has expired, clearing the error state also hides the "Wrong PIN"
            // line.
            if ((lockedUntilMs ?: 0L) - now <= 0) {
                lockedUntilMs = null
                error = false
                break
            }
            delay(500)
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        if (biometricTried) return@LaunchedEffect
        if (!biometricEnabled || activity == null) return@LaunchedEffect
        if (Biometrics.availability(ctx) != Biometrics.Availability.Available) return@LaunchedEffect
        biometricTried = true  // one auto-prompt per lock-screen visit
        val cipher = SeedVault.biometricDecryptCipher()
        if (cipher == null) {
            // No cipher to authorise; hide the fingerprint link.
            biometricEnabled = false
            return@LaunchedEffect
        }
        val authed = Biometrics.authoriseCipher(
            activity, "Unlock SolbeVan", "Confirm with your fingerprint", "Use PIN", cipher
        ) ?: return@LaunchedEffect  // cancelled or failed — fall back to the PIN

        // A null PIN or a null unlock result ends the attempt quietly, and the user can still type
        // the PIN.
        val authedPin = SeedVault.decryptPinWithAuthorisedCipher(authed) ?: return@LaunchedEffect
        SeedVault.unlock(authedPin)?.let {
            PinPolicy.recordSuccess(ctx)
            onUnlocked(it)
        }
    }

    // Re-runs on every change to pin, so setting pin to "" below restarts the effect, which then
    // exits at the length check.
    LaunchedEffect(pin) {
        if (pin.length != 6) return@LaunchedEffect
        // The lockout and dialog guards repeat the keypad's keypadEnabled check, so an already
        // complete PIN is never tried while either applies.
        if (lockedUntilMs != null) return@LaunchedEffect
        if (showWipeWarn) return@LaunchedEffect
        // Pre-wipe warning at 19 fails, shown before the final attempt.
        if (!wipeWarnAcknowledged && PinPolicy.consecutiveFails(ctx) >= 19) {
            // Clearing the PIN means the user re-enters it after acknowledging, and the
            // acknowledgement flag skips this check on the next try.
            showWipeWarn = true
            pin = ""
            return@LaunchedEffect
        }
        val unlocked = SeedVault.unlock(pin)
        if (unlocked != null) {
            PinPolicy.recordSuccess(ctx)
            onUnlocked(unlocked)
        } else {
            // recordFail returns the updated consecutive count and, when a lockout applies, its
            // length in milliseconds.
            val (failCount, lockoutMs) = PinPolicy.recordFail(ctx)
            fails = failCount
            // The wipe happens in place: the vault is erased and the counters are reset before the
            // caller is told through onForcedWipe.
            if (failCount >= PinPolicy.WIPE_THRESHOLD) {
                SeedVault.wipe()
                PinPolicy.resetAttempts(ctx)  // forced wipe starts from a fresh slate
                onForcedWipe()
            } else {
                error = true
                // The lockout is stored as an absolute deadline, and setting it starts the tick
                // loop above.
                lockoutMs?.let { lockedUntilMs = System.currentTimeMillis() + it }
                // Keeps the six red dots visible briefly before the entry is cleared.
                delay(450)
                pin = ""
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .padding(horizontal = WalletSpace.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(WalletSpace.xxl * 2))
        Text(
            "SolbeVan",
            color = WalletColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = geist)
        Spacer(Modifier.height(WalletSpace.xxl))
        Text(
            "Unlock your wallet",
            color = WalletColors.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = geist)
        Spacer(Modifier.height(WalletSpace.sm))
        Text(
            "Enter your 6-digit PIN.",
            color = WalletColors.textMute, fontSize = 14.sp, fontFamily = geist)
        Spacer(Modifier.height(WalletSpace.xl))

        // The dot row follows pin.length and turns red while error is set.
        PinDots(length = pin.length, error = error)

        if (error) {
            Spacer(Modifier.height(WalletSpace.md))
            // Counts down to the next tier boundary at 5, 10, 15 and 20 fails. For example, fails
            // = 7 gives 10 - 7 = 3, shown as "3 attempts before lockout"; fails = 12 gives 15 - 12
            // = 3.
            val remaining = when {
                fails >= 15 -> 20 - fails
                fails >= 10 -> 15 - fails
                fails >= 5  -> 10 - fails
                else        -> 5 - fails
            }.coerceAtLeast(0)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // During a lockout, or when no attempts remain in the tier, only "Wrong PIN." is
                // shown.
                Text(
                    if (lockedUntilMs == null && remaining > 0)
                        "Wrong PIN. $remaining attempt${if (remaining == 1) "" else "s"} before lockout."
                    else "Wrong PIN.",
                    color = WalletColors.neg, fontSize = 12.sp, fontFamily = geistMono)
            }
        }

        // This banner appears from 15 fails whether or not an error is showing, so it persists
        // across visits.
        if (fails >= 15) {
            Spacer(Modifier.height(WalletSpace.md))
            // Counts against PinPolicy.WIPE_THRESHOLD directly, rather than the hard-coded tiers
            // used for the remaining-attempts text.
            val attemptsLeft = PinPolicy.WIPE_THRESHOLD - fails
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(WalletColors.neg.copy(alpha = 0.08f), RoundedCornerShape(WalletRadius.md))
                    .border(1.dp, WalletColors.neg.copy(alpha = 0.45f), RoundedCornerShape(WalletRadius.md))
                    .padding(WalletSpace.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "⚠ $attemptsLeft ATTEMPT${if (attemptsLeft == 1) "" else "S"} BEFORE AUTO-WIPE",
                    color = WalletColors.neg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = geistMono, letterSpacing = 0.12.em)
                Spacer(Modifier.height(WalletSpace.xs))
                Text(
                    "After 20 wrong PINs the wallet wipes itself. You'll need your 24-word seed to restore.",
                    color = WalletColors.textMid, fontSize = 12.sp, fontFamily = geist,
                    textAlign = TextAlign.Center, lineHeight = 17.sp)
            }
        }

        // The countdown block is shown only while a lockout deadline is set.
        lockedUntilMs?.let { locked ->
            Spacer(Modifier.height(WalletSpace.md))
            // Integer division rounds down. For example, 59,999 ms left shows as 59s, and a
            // deadline already passed clamps to 0.
            val secs = ((locked - now) / 1000).coerceAtLeast(0)
            // The hint names the lockout that comes at the next tier, based on the current fail
            // count.
            val hint = when {
                fails >= 15 -> "After 20 fails the wallet wipes — restore from seed."
                fails >= 10 -> "Lockout grows: 15 fails = 1-hour lockout."
                fails >= 5  -> "Lockout grows: 10 fails = 5-minute lockout."
                else -> ""
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "Locked for ${formatLockoutDuration(secs)}",
                    color = WalletColors.warn, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = geistMono)
                if (hint.isNotBlank()) {
                    Spacer(Modifier.height(WalletSpace.xs))
                    Text(hint, color = WalletColors.textMute, fontSize = 11.sp, fontFamily = geist)
                }
            }
        }

        // Pushes the fingerprint link and keypad to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        // Tap-to-retry fingerprint link, shown once the automatic prompt has been tried
        // and while a usable cipher is still available.
        if (biometricEnabled && biometricTried && activity != null) {
            Row(
                Modifier
                    .clickable {
                        scope.launch {
                            // This follows the same cipher, authorise, decrypt and unlock sequence
                            // as the automatic prompt, so a fingerprint can be retried any number
                            // of times.
                            val cipher = SeedVault.biometricDecryptCipher()
                            if (cipher == null) {
                                biometricEnabled = false
                                return@launch
                            }
                            val authed = Biometrics.authoriseCipher(
                                activity, "Unlock SolbeVan", "Confirm with your fingerprint", "Use PIN", cipher
                            ) ?: return@launch
                            val authedPin = SeedVault.decryptPinWithAuthorisedCipher(authed)
                            // A failed decrypt or a rejected PIN leaves the screen as it is,
                            // without any fail being recorded.
                            val unlocked = if (authedPin == null) null else SeedVault.unlock(authedPin)
                            unlocked?.let {
                                PinPolicy.recordSuccess(ctx)
                                onUnlocked(it)
                            }
                        }
                    }
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    WalletIcons.fingerprint, contentDescription = null,
                    modifier = Modifier.size(16.dp), tint = WalletColors.accent)
                Text("Use fingerprint", color = WalletColors.accent, fontSize = 12.sp, fontFamily = geistMono)
            }
            Spacer(Modifier.height(WalletSpace.md))
        }

        // Computed on each recomposition, so the keypad lambdas see the current lockout and dialog
        // state.
        val keypadEnabled = lockedUntilMs == null && !showWipeWarn
        Keypad(
            onDigit = { d ->
                if (keypadEnabled && pin.length < 6) {
                    // The first new digit clears the red error state left by the previous wrong
                    // PIN.
                    if (error) error = false
                    pin += d
                }
            },
            onBackspace = { if (keypadEnabled && pin.isNotEmpty()) pin = pin.dropLast(1) },
        )
        Spacer(Modifier.height(WalletSpace.lg))
    }

    if (showWipeWarn) {
        // The only button sets the acknowledgement and closes the dialog, so the next full PIN
        // goes through to SeedVault.unlock even at 19 fails.
        AlertDialog(
            onDismissRequest = { /* user must acknowledge */ },
            confirmButton = {
                Btn(
                    label = "I have my seed — try again",
                    onClick = {
                        wipeWarnAcknowledged = true
                        showWipeWarn = false
                    },
                    variant = BtnVariant.Danger, size = BtnSize.Sm,
                )
            },
            dismissButton = {},
            title = {
                Text("Last PIN attempt", fontWeight = FontWeight.SemiBold, fontFamily = geist)
            },
            text = {
                Text(
                    "One more wrong PIN wipes this wallet. Make sure you have your 24-word seed before you try again.",
                    fontSize = 14.sp, fontFamily = geist)
            },
            containerColor = WalletColors.surface,
            titleContentColor = WalletColors.neg,
            textContentColor = WalletColors.textMid,
        )
    }
}

/**
 * Draws six fixed dots. With length = 3, the first three are filled in the accent colour, and the
 * rest are outlined in borderHi. While error is set, every outline and filled dot turns red.
 */
@Composable
private fun PinDots(length: Int, error: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(6) { i ->
            val on = i < length
            val borderColor = when {
                error -> WalletColors.neg
                on    -> WalletColors.accent
                else  -> WalletColors.borderHi
            }
            Box(
                Modifier
                    .size(14.dp)
                    .background(if (on) borderColor else Color.Transparent, CircleShape)
                    .border(1.dp, borderColor, CircleShape),
            )
        }
    }
}

/**
 * Picks the two largest units and drops the smaller remainder.
 */
private fun formatLockoutDuration(seconds: Long): String {
    // For example, 3725 seconds gives h = 1 and m = 2, shown as "1h 2m", with the 5 seconds
    // dropped.
    if (seconds >= 3600) {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        return "${h}h ${m}m"
    }
    // For example, 125 seconds gives "2m 5s".
    if (seconds >= 60) {
        val m = seconds / 60
        val s = seconds % 60
        return "${m}m ${s}s"
    }
    // Anything under a minute, including 0, is shown in seconds only, such as "45s".
    return "${seconds}s"
}
