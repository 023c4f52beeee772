package com.solbevan.wallet

import android.app.Application
import android.hardware.biometrics.BiometricManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowStatFs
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

/** What a phone has and Robolectric lacks once the Application exists: an enrolled strong fingerprint. */
object Host {
    fun phone(app: Application) {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }
}
