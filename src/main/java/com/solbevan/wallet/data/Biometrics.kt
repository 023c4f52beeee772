package com.solbevan.wallet.data

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Thin wrapper over AndroidX BiometricPrompt.
 *
 * BiometricPrompt is callback-based; it is wrapped in a suspend function for
 * straightforward composition at the call site.
 */
object Biometrics {

    /**
     * Unlock-relevant states for strong biometrics (BIOMETRIC_STRONG).
     */
    enum class Availability {
        Available,           // can authenticate now
        NotEnrolled,         // hardware exists but nothing is enrolled — biometrics can't be used
        Unsupported,         // no strong biometric at all
        HardwareUnavailable  // sensor unavailable, or any other status
    }

    fun availability(ctx: Context): Availability =
        when (BiometricManager.from(ctx).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )) {
            BiometricManager.BIOMETRIC_SUCCESS -> Availability.Available
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Availability.NotEnrolled
            // A missing sensor and an unsupported one both map to Unsupported; every other status,
            // including temporary ones, becomes HardwareUnavailable.
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Availability.Unsupported
            // anything else: treat as HardwareUnavailable.
            else -> Availability.HardwareUnavailable
        }

    /**
     * Show the biometric prompt to **authorise use of** [cipher], with a negative
     * button and no device-credential fallback.
     *
     * The cipher is wrapped in a [BiometricPrompt.CryptoObject]; on success the caller
     * uses the cipher returned by this call.
     *
     * @return the authenticated Cipher on success, or null on cancel / error.
     *   Callers MUST treat null as "not unlocked".
     */
    suspend fun authoriseCipher(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        negativeButton: String,
        cipher: Cipher,
    ): Cipher? = suspendCancellableCoroutine { cont ->
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The cipher from the CryptoObject.
                    cont.resume(result.cryptoObject?.cipher)
                }

                // Also reached when the negative button is tapped or the user cancels; the prompt
                // then closes.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Cancelled or failed — no unlocked cipher.
                    cont.resume(null)
                }

                // Resuming here would let a later success or error resume the continuation a
                // second time, which throws IllegalStateException.
                override fun onAuthenticationFailed() {
                    // A single non-matching attempt; the prompt stays up and lets
                    // the user retry. This is not terminal.
                }
            }
        )
        // Biometric-only prompt (BIOMETRIC_STRONG) with an explicit negative button;
        // no device-credential fallback.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(negativeButton)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        // The prompt is shown through the activity; all callbacks arrive on the main executor.
        prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }
}
