/*
 * Builds the wallet's whole navigation graph and picks its start screen once from whether a seed
 * vault is stored. A launched effect watches the pending deep-link target and the loaded wallet's
 * receive address, and navigates only when both are present. The lock screen's callbacks either
 * load the seed into the onboarding session and go home, or clear the wallet, send draft and seed
 * and go to welcome. The other routes hand the controller to their screens, which drive all later
 * navigation.
 */
package com.solbevan.wallet.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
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
    // Open at the lock screen if a vault exists, otherwise at welcome. Read once, so a vault
    // stored later does not change the start and rebuild the graph.
    val start = remember { if (SeedVault.exists()) "lock" else "welcome" }

    // Deep-link auto-nav: when PendingDeepLink holds a target route, navigate there
    // as soon as a wallet is loaded.
    val pendingNav = PendingDeepLink.pendingNav
    // Read here so that it becomes an effect key: the effect starts again when a wallet loads and
    // its receive address appears.
    val receiveAddress = BdkWallet.receiveAddress
    LaunchedEffect(pendingNav, receiveAddress) {
        // Reads the current values rather than the captured keys, so a target already handled by
        // an earlier run is not followed again.
        val target = PendingDeepLink.pendingNav ?: return@LaunchedEffect
        // With no wallet loaded yet, the target stays pending and waits for the next change of
        // receive address.
        if (BdkWallet.receiveAddress == null) return@LaunchedEffect
        // Acknowledged before navigating, so the deep link is marked handled before the route
        // changes.
        PendingDeepLink.acknowledged()
        navController.navigate(target) {
            // Non-inclusive, so home stays under the target and back returns to home.
            popUpTo("home") { inclusive = false }
            // If the target is already on top, it is reused instead of being stacked a second
            // time.
            launchSingleTop = true
        }
    }

    NavHost(navController = navController, startDestination = start) {

        composable("lock") {
            LockScreen(
                onUnlocked = { seed ->
                    OnboardingSession.loadFromVault(seed)
                    navController.navigate("home") {
                        popUpTo("lock") { inclusive = true }
                    }
                },
                // Forget in-app wallet state and send the user back to welcome.
                onForcedWipe = {
                    BdkWallet.close()
                    SendDraft.clear()
                    OnboardingSession.wipeSeed()
                    navController.navigate("welcome") {
                        // Removing lock means back from welcome cannot return to a lock screen for
                        // a wallet that was just wiped.
                        popUpTo("lock") { inclusive = true }
                    }
                },
            )
        }

        // ───── Onboarding ─────
        composable("welcome") {
            // Destination factories take the controller and return a callable that is then given
            // the composable scope and back stack entry; the Route functions take these arguments
            // directly.
            WelcomeDestination(navController)(this, it)
        }

        composable("pre-seed") {
            PreSeedRoute(navController, it)
        }

        composable("seed-display") {
            SeedDisplayRoute(navController, it)
        }

        composable("seed-verify") {
            SeedVerifyRoute(navController, it)
        }

        composable("pin-set") {
            PinSetRoute(navController, it)
        }

        composable("biometric-enrol") {
            BiometricEnrolRoute(navController, it)
        }

        composable("restore") {
            RestoreRoute(navController, it)
        }

        // ───── Main tabs ─────
        composable("home") {
            HomeDestination(navController)(this, it)
        }
        composable("receive") {
            // This screen only needs a way back, so it pops itself.
            ReceiveScreen(onBack = { navController.popBackStack() })
        }
        composable("send") {
            SendRoute(navController, this, it)
        }
        composable("send-review") {
            SendReviewRoute(navController, this, it)
        }
        composable("settings") {
            SettingsRoute(navController, this, it)
        }

        // The slash is part of a flat route name, not a nested graph, so each of these is
        // navigated to by its full string.
        composable("settings/address-book") {
            AddressBookRoute(navController, this, it)
        }

        composable("settings/change-pin") {
            ChangePinRoute(navController, this, it)
        }

        composable("settings/enable-biometric") {
            EnableBiometricRoute(navController, this, it)
        }

        composable("settings/coins") {
            CoinsDestination(navController)(this, it)
        }

        composable("settings/network") {
            NetworkDetailDestination(navController)(this, it)
        }

        composable("settings/mainnet-warning") {
            MainnetWarningDestination(navController)(this, it)
        }

        composable("settings/seed-reauth") {
            SeedReauthDestination(navController)(this, it)
        }

        composable("settings/seed-reveal") {
            SeedRevealDestination(navController)(this, it)
        }

        composable("activity") {
            ActivityDestination(navController)(this, it)
        }

        // A route such as "tx/abc" fills the txid argument as a string in the back stack entry
        // passed to the destination.
        composable(
            route = "tx/{txid}",
            arguments = listOf(navArgument("txid") { type = NavType.StringType }),
        ) {
            TxDetailDestination(navController)(this, it)
        }

        composable("scan-qr") {
            // Like the onboarding routes, it receives only the controller and entry, without the
            // composable scope.
            ScanQrRoute(navController, it)
        }
    }
}
