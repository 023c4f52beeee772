package com.solbevan.wallet

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import com.solbevan.wallet.data.AddressBook
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.data.PendingDeepLink

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // edge-to-edge with default system bar styles
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Hide the navigation bar; a swipe reveals it transiently. The status bar stays visible.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.navigationBars())
        }
        // local address book
        AddressBook.init(applicationContext)
        // network config
        NetworkConfig.init(applicationContext)
        // deep link delivered with the launching intent; a recreated activity (saved state) has
        // handled it already
        if (savedInstanceState == null) PendingDeepLink.consume(intent?.data)
        // Runs after the inits and the deep-link consume, so the first composition already sees
        // loaded data and any pending link.
        setContent { WalletApp() }
    }

    // Deep link delivered while the activity is already running.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent, so later reads of intent see this link rather
        // than the one the activity was launched with.
        setIntent(intent)
        PendingDeepLink.consume(intent.data)
    }
}
