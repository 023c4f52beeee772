package com.solbevan.wallet.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.data.PendingDeepLink
import com.solbevan.wallet.data.SendDraft
import com.solbevan.wallet.data.SeedVault
import com.solbevan.wallet.screens.lock.LockScreen
import com.solbevan.wallet.screens.receive.ReceiveScreen

/**
 * Top-level wallet graph.
 *
 *   start: "lock" if a vault exists else "welcome"
 *
 * Once unlocked, the lock screen navigates to "home" with a `popUpTo(lock){inclusive=true}`
 * so the user can't go back into the lock screen.
 */
@Composable
fun WalletNavHost(navController: NavHostController) {
    // Open at the lock screen if a vault exists, otherwise at welcome.
    val start = if (SeedVault.exists()) "lock" else "welcome"

    // Deep-link auto-nav: when PendingDeepLink holds a target route, navigate there
    // as soon as a wallet is loaded.
    val pendingNav = PendingDeepLink.pendingNav
    // Read here so that a change in the receive address restarts the effect below alongside
    // pendingNav.
    val receiveAddress = BdkWallet.receiveAddress
    LaunchedEffect(pendingNav, receiveAddress) {
        // Both values are read again here rather than taken from the keys, so the effect acts on
        // the current state. While no wallet has a receive address, it returns and waits for a
        // later rerun.
        val target = PendingDeepLink.pendingNav ?: return@LaunchedEffect
        if (BdkWallet.receiveAddress == null) return@LaunchedEffect
        // The link is acknowledged before navigating. A rerun caused by this navigation then finds
        // the state already acknowledged.
        PendingDeepLink.acknowledged()
        navController.navigate(target) {
            // Home stays on the back stack, so back from the deep-link target lands on home.
            // launchSingleTop avoids stacking a second copy of a target already on top.
            popUpTo("home") { inclusive = false }
            launchSingleTop = true
        }
    }

    NavHost(navController = navController, startDestination = start) {

        composable("lock") {
            LockScreen(
                onUnlocked = { seed ->
                    OnboardingSession.loadFromVault(seed)
                    navController.navigate("home") {
                        // Drops lock from the back stack so back from home leaves the app instead
                        // of reopening the lock screen.
                        popUpTo("lock") { inclusive = true }
                    }
                },
                // Forget in-app wallet state and send the user back to welcome.
                onForgetAndRecover = {
                    BdkWallet.close()
                    SendDraft.clear()
                    OnboardingSession.wipeSeed()
                    navController.navigate("welcome") {
                        // Wallet, draft and seed are cleared before leaving. Popping lock keeps
                        // back from welcome from returning to the lock screen.
                        popUpTo("lock") { inclusive = true }
                    }
                },
            )
        }

        // ───── Onboarding ─────
        composable("welcome") {
            welcomeScreen(navController)
        }

        composable("pre-seed") {
            preSeedScreen(navController)
        }

        composable("seed-display") {
            seedDisplayScreen(navController)
        }

        composable("seed-verify") {
            seedVerifyScreen(navController)
        }

        composable("pin-set") {
            pinSetScreen(navController)
        }

        composable("biometric-enrol") {
            biometricEnrolScreen(navController)
        }

        composable("restore") {
            restoreScreen(navController)
        }

        // ───── Main tabs ─────
        composable("home") {
            homeScreen(navController)
        }
        composable("receive") {
            ReceiveScreen(onBack = { navController.popBackStack() })
        }
        composable("send") {
            sendScreen(navController)
        }
        composable("send-review") {
            sendReviewScreen(navController)
        }
        composable("settings") {
            settingsScreen(navController)
        }

        composable("settings/address-book") {
            addressBookScreen(navController)
        }

        composable("settings/change-pin") {
            changePinScreen(navController)
        }

        composable("settings/enable-biometric") {
            enableBiometricScreen(navController)
        }

        composable("settings/coins") {
            coinsScreen(navController)
        }

        composable("settings/network") {
            networkScreen(navController)
        }

        composable("settings/mainnet-warning") {
            mainnetWarningScreen(navController)
        }

        composable("settings/seed-reauth") {
            seedReauthScreen(navController)
        }

        composable("settings/seed-reveal") {
            seedRevealScreen(navController)
        }

        composable("activity") {
            activityScreen(navController)
        }

        // Navigate with the concrete id, e.g. "tx/<txid>". The txid is passed as a plain string.
        composable(
            route = "tx/{txid}",
            arguments = listOf(navArgument("txid") { type = NavType.StringType }),
        ) {
            txScreen(navController)
        }

        composable("scan-qr") {
            scanQrScreen(navController)
        }
    }
}
