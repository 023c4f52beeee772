/*
 * Turns each settings option into a navigation call on the NavHostController, plus one destructive
 * wipe. Ordinary options push settings/... routes, so the settings entry stays below them and Back
 * from each returns here. The wipe runs five clears across SeedVault, BdkWallet, SendDraft,
 * OnboardingSession and OneTimeFlags before it navigates, so Welcome is entered only after every
 * call has returned; if one throws, the calls after it and the navigation do not run. Its popUpTo
 * then drops home and everything stacked on it, this settings entry included.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.data.OneTimeFlags
import com.solbevan.wallet.data.SeedVault
import com.solbevan.wallet.data.SendDraft
import com.solbevan.wallet.screens.settings.SettingsScreen

/**
 * Route body for settings. Each option pushes its own "settings/..." route on top of this entry.
 */
@Composable
internal fun SettingsRoute(navController: NavHostController, animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
                                                // The context is captured here because a
                                                // CompositionLocal can only be read during
                                                // composition, not inside the click lambda below.
                                                val context = LocalContext.current
                                                // Back pops only the settings entry, returning to
                                                // whatever pushed it.
                                                val onBack: () -> Unit = { navController.popBackStack() }
                                                // Each of these pushes with no options, so repeated
                                                // taps stack duplicate entries and Back unwinds them
                                                // one at a time.
                                                val openAddressBook = { navController.navigate("settings/address-book") }
                                                val openChangePin = { navController.navigate("settings/change-pin") }
                                                val openEnableBiometric = { navController.navigate("settings/enable-biometric") }
                                                // The same route string SendRoute uses for its
                                                // network switch, so both paths reach the same
                                                // destination.
                                                val openNetwork = { navController.navigate("settings/network") }
                                                // Viewing the seed phrase goes to the re-auth route
                                                // rather than straight to a seed screen.
                                                val openSeedReauth = { navController.navigate("settings/seed-reauth") }
                                                // Like the options above, a plain push with no state
                                                // change, unlike wipeAndRestart below.
                                                val openCoins = { navController.navigate("settings/coins") }
                                                // Full wipe: clears the seed vault, closes the wallet, drops the send draft and
                                                // the onboarding seed, resets one-time flags, then lands on Welcome.
                                                val wipeAndRestart = {
                                                                SeedVault.wipe()
                                                                BdkWallet.close()
                                                                SendDraft.clear()
                                                                OnboardingSession.wipeSeed()
                                                                OneTimeFlags.resetAll(context)
                                                                navController.navigate("welcome") {
                                                                                // This removes home and everything above it, so Back
                                                                                // from Welcome cannot reach wallet screens after the
                                                                                // wipe. If "home" is not on the stack, nothing is
                                                                                // popped.
                                                                                popUpTo("home") { inclusive = true }
                                                                }
                                                    }
                                                // Wiping is only reachable through onWipeRequested,
                                                // and every other option only navigates.
                                                SettingsScreen(
                                                                onBack = onBack,
                                                                onAddressBook = openAddressBook,
                                                                onChangePin = openChangePin,
                                                                onEnableBiometric = openEnableBiometric,
                                                                onNetworkDetail = openNetwork,
                                                                onShowSeed = openSeedReauth,
                                                                onCoins = openCoins,
                                                                onWipeRequested = wipeAndRestart,
                                                )
}
