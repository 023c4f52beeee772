/*
 * Sets up what every test's device needs. HostPlugin runs before the Application exists: it
 * installs AndroidKeyStoreStandin, starts Standins and registers ample free disk. Host.phone runs
 * after that, from AppTest's @Before; it creates each manifest content provider and reports a
 * strong enrolled biometric. FingerprintSensor shadows BiometricPrompt, so a successful prompt
 * hands back the CryptoObject the app passed in.
 */
package com.solbevan.wallet

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.AndroidKeyStoreStandin
import standin.Standins

/**
 * Runs before each test's Application is created, inside Robolectric's sandbox: the Keystore
 * stand-in, the chain and price stand-ins, and realistic free disk space.
 */
class HostPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreStandin.install()
        Standins.startAll()
        // About 8 GB free on every path; a test that wants a full disk registers less on filesDir.
        ShadowStatFs.registerStats("/", 4_000_000, 2_000_000, 2_000_000)
    }
}

/**
 * What a phone has and Robolectric lacks once the Application exists: the manifest's content
 * providers started (androidx.startup's brings up WorkManager) and an enrolled strong fingerprint.
 */
object Host {
    fun phone(app: Application) {
        // GET_PROVIDERS fills providers, and GET_META_DATA keeps each provider's meta-data, which
        // androidx.startup's provider reads to find its initializers; a package with no providers
        // gives null, and nothing is created.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers?.forEach {
                // Each provider class is loaded by name and created with its ProviderInfo, which
                // runs its onCreate as the platform would.
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
        // BiometricManager then reports that authentication can proceed with a BIOMETRIC_STRONG
        // authenticator, as with an enrolled fingerprint.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }
}

/**
 * The fingerprint sensor: Robolectric's prompt shadow answers a success with no CryptoObject; a
 * sensor hands back the one the app's prompt was shown with, its cipher now authorised.
 */
@Implements(BiometricPrompt::class)
class FingerprintSensor : ShadowBiometricPrompt() {
    /**
     * Wraps the app's callback: the shadow still drives the prompt, and only the success path is
     * rewritten.
     */
    @Implementation
    override fun authenticate(
        crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) = super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
        // Builds a new AuthenticationResult by reflection from the original crypto and the
        // shadow's authentication type, so the app gets its cipher back.
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
            callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, result.authenticationType),
            ))
        // Errors and failures pass through unchanged.
        override fun onAuthenticationError(code: Int, message: CharSequence) = callback.onAuthenticationError(code, message)
        override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
    })
}
