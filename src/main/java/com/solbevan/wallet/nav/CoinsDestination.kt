/*
 * Renders the coins screen as a navigation destination whose only action, back, pops the current
 * entry off the held controller's back stack.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.settings.CoinsScreen

internal class CoinsDestination (private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        CoinsScreen(onBack = { navController.popBackStack() })
    }
}
