package com.solbevan.wallet

import android.app.Application
import com.solbevan.wallet.data.CrashTrap
import com.solbevan.wallet.data.SeedVault

/**
 * Application object — pure lifecycle hooks. It gives the process a single early
 * place to install process-wide setup before any UI or wallet code runs.
 */
class WalletApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Crash diagnostics: install the crash recorder for this process.
        CrashTrap.install(this)
        // Initialise the seed vault at launch.
        SeedVault.init(this)
    }
}
