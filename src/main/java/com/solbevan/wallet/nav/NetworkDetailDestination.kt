/*
 * Renders the network detail screen as a navigation destination, mapping back to a pop and a
 * mainnet choice to the warning route.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.settings.NetworkDetailScreen

internal class NetworkDetailDestination (private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Choosing mainnet only pushes the warning route on top of this entry, so backing out of
        // the warning returns here.
        NetworkDetailScreen(
            onBack = { navController.popBackStack() },
            onMainnetSelected = { navController.navigate("settings/mainnet-warning") },
        )
    }
}
