/*
 * Onboarding screen that offers to bind the pending PIN to a biometric-gated key, or lets the user
 * skip that step. It keeps three pieces of local state: whether biometrics are available, the
 * current error message, and whether an enrolment is running. Enabling runs a coroutine whose
 * steps must happen in order: build the cipher, get it authorised by the prompt, then store the
 * PIN with the authorised cipher. Any failed step shows an error, turns the buttons back on and
 * returns early. The pending PIN is cleared only by Skip or by a successful store, and then onDone
 * is called.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.solbevan.wallet.data.Biometrics
import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.data.SeedVault
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import kotlinx.coroutines.launch

/**
 * Onboarding step that asks the user whether to bind biometrics to
 * this wallet.
 *
 * - The user's chosen PIN is read from [OnboardingSession]'s pending
 *   slot.
 * - On "Enable biometric", an encrypt cipher is obtained from
 *   [SeedVault], authorised through a biometric prompt, and handed
 *   back to [SeedVault] together with the PIN. On success the pending
 *   PIN is cleared and the flow finishes.
 * - On "Skip", the pending PIN is cleared and the flow finishes.
 */
@Composable
fun BiometricEnrolScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // Becomes null when the composition context is not a FragmentActivity. In that case the enable
    // button shows an error instead of opening a prompt.
    val activity = context as? FragmentActivity
    val scope = rememberCoroutineScope()
    // Availability is read once, on first composition, through remember, so it is not checked
    // again on later recompositions.
    var available by remember { mutableStateOf(Biometrics.availability(context)) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Set to true before the coroutine starts and back to false on every failure path. This
    // disables both buttons, so Skip cannot clear the PIN during an enrolment and a second tap
    // cannot start another one. After a successful enrolment it stays true.
    var working by remember { mutableStateOf(false) }

    // Without usable biometrics there is nothing to enrol here,
    // so finish right away.
    LaunchedEffect(available) {
        // The effect is keyed on available, so it runs on first composition. Any result other than
        // Available calls onDone without showing the screen's buttons.
        if (available != Biometrics.Availability.Available) onDone()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .padding(horizontal = WalletSpace.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(WalletSpace.xxl * 2))

        Icon(
            WalletIcons.fingerprint, null,
            modifier = Modifier.size(64.dp),
            tint = WalletColors.accent,
        )
        Spacer(Modifier.height(WalletSpace.lg))

        Text(
            "Use biometric to unlock?", color = WalletColors.text,
            fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        Text(
            "Faster than typing your PIN every time. We bind your PIN " +
            "to a Keystore key that only unlocks after a biometric " +
            "prompt — your PIN is never stored in the clear.",
            color = WalletColors.textMute,
            fontSize = 14.sp, fontFamily = geist, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(WalletSpace.xl))

        // The error box is composed only while errorMsg is non-null. Each enable attempt clears
        // errorMsg before it starts, so an old message does not stay on screen during a retry.
        errorMsg?.let {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(WalletColors.neg.copy(alpha = 0.06f),
                        RoundedCornerShape(WalletRadius.md))
                    .border(1.dp, WalletColors.neg.copy(alpha = 0.35f),
                        RoundedCornerShape(WalletRadius.md))
                    .padding(WalletSpace.md),
            ) {
                Text(it, color = WalletColors.neg, fontSize = 13.sp, fontFamily = geist)
            }
            Spacer(Modifier.height(WalletSpace.md))
        }

        // A weighted spacer takes up the leftover height of the fillMaxSize column and pushes the
        // buttons and footer to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            Btn(
                "Skip",
                onClick = {
                    OnboardingSession.clearPendingPin()
                    onDone()
                },
                modifier = Modifier.weight(1f),
                variant = BtnVariant.Ghost,
                size = BtnSize.Md,
                enabled = !working,
            )
            Btn(
                if (working) "Authorising…" else "Enable biometric",
                onClick = {
                    val pin = OnboardingSession.pendingPin
                    if (pin == null || activity == null) {
                        // This check runs before working is set, so the buttons stay enabled and
                        // the user can still tap Skip.
                        errorMsg = "Missing PIN context — skip and re-enrol later from Settings."
                        return@Btn
                    }
                    working = true
                    errorMsg = null
                    scope.launch {
                        // Step 1: build the encrypt cipher.
                        val cipher = runCatching {
                            // runCatching turns any exception from creating the key into null.
                            // Every initialisation failure therefore ends up in the same null
                            // branch and shows the same message.
                            SeedVault.biometricEncryptCipher()
                        }.getOrNull()
                        if (cipher == null) {
                            errorMsg = "Couldn't initialise Keystore key. Skip for now."
                            working = false
                            return@launch
                        }

                        // Step 2: ask the user to authorise this
                        // specific cipher; null means the prompt
                        // did not succeed.
                        val authorised = Biometrics.authoriseCipher(
                            activity,
                            title = "Enable biometric unlock",
                            subtitle = "Confirm with your fingerprint",
                            negativeButton = "Cancel",
                            cipher = cipher,
                        )
                        // The prompt call suspends inside the coroutine until the user responds.
                        // Returning here keeps the pending PIN, so the user can tap enable again.
                        if (authorised == null) {
                            errorMsg = "Biometric prompt cancelled. Tap Skip or try again."
                            working = false
                            return@launch
                        }

                        // Step 3: hand the AUTHORISED cipher back to
                        // SeedVault so it can actually do the encrypt.
                        val ok = runCatching {
                            SeedVault.enableBiometricWithAuthorisedCipher(authorised, pin)
                        }
                        if (ok.isFailure) {
                            // When the exception has no message, the text falls back to unknown.
                            // For example, a failure thrown without a message shows "Couldn't
                            // store biometric token (unknown)."
                            errorMsg = "Couldn't store biometric token (${ok.exceptionOrNull()?.message ?: "unknown"})."
                            working = false
                            return@launch
                        }
                        // The PIN is cleared only after the store succeeds. If the store fails,
                        // the return above keeps the PIN, so the user can retry or skip.
                        OnboardingSession.clearPendingPin()
                        onDone()
                    }
                },
                modifier = Modifier.weight(1f),
                variant = BtnVariant.Primary,
                size = BtnSize.Md,
                enabled = !working,
            )
        }

        Spacer(Modifier.height(WalletSpace.lg))
        // The footer sits below the buttons and is always shown, whatever state the enrolment is
        // in.
        Text(
            "You can change this anytime in Settings.",
            color = WalletColors.textFaint,
            fontSize = 12.sp, fontFamily = geist,
        )
        Spacer(Modifier.height(WalletSpace.xl))
    }
}
