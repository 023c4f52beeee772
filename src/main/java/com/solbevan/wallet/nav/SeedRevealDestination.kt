/*
 * Renders the seed reveal screen as a navigation destination whose back action pops it from the
 * held controller.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.settings.SeedRevealScreen

internal class SeedRevealDestination (private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // When reached through SeedReauthDestination, back lands below the reauth entry, which
        // that destination already removed.
        SeedRevealScreen(onBack = { navController.popBackStack() })
    }
}
