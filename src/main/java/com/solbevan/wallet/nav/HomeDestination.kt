package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.data.SendDraft
import com.solbevan.wallet.data.SeedVault
import com.solbevan.wallet.screens.home.HomeScreen

/**
 * Lock and Wipe both close the wallet, clear the draft and the cached seed, then pop Home
 * inclusively; Wipe also deletes the stored wallet. Send clears any leftover draft first, so the
 * send screen always opens empty.
 */
internal fun HomeDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    HomeScreen(
        onReceive = { navController.navigate("receive") },
        onSend = { SendDraft.clear(); navController.navigate("send") },
        onSettings = { navController.navigate("settings") },
        onTxTap = { txid -> navController.navigate(Routes.txDetail(txid)) },
        onActivityAll = { navController.navigate("activity") },
        onLock = {
            // Drop in-memory wallet state and the cached seed words
            // before leaving Home.
            BdkWallet.close()
            SendDraft.clear()
            OnboardingSession.wipeSeed()
            navController.navigate("lock") { popUpTo("home") { inclusive = true } }
        },
        // Wipe the stored wallet and tear down in-memory state before routing back to Welcome.
        // `popUpTo` clears the back-stack so back-press can't return to Home.
        onWipe = {
            SeedVault.wipe()
            OnboardingSession.wipeSeed()
            BdkWallet.close()
            SendDraft.clear()
            navController.navigate("welcome") { popUpTo("home") { inclusive = true } }
        },
    )
}
