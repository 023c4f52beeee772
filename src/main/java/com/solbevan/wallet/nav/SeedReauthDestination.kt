/*
 * Renders the seed re-authentication screen as a navigation destination: approval moves on to the
 * seed reveal route, and back pops this screen.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.settings.SeedReauthScreen

internal class SeedReauthDestination (private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SeedReauthScreen(
            onBack = { navController.popBackStack() },
            onApproved = {
                navController.navigate("settings/seed-reveal") {
                    // Removing the reauth entry, inclusive, while pushing the reveal route means
                    // back from the reveal skips this screen instead of returning to it.
                    popUpTo("settings/seed-reauth") { inclusive = true }
                }
            },
        )
    }
}
