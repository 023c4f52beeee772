/*
 * Renders the activity screen as a navigation destination and turns its callbacks into calls on
 * the held controller.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.activity.ActivityScreen

internal class ActivityDestination (private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A tapped transaction's id goes through Routes.txDetail to form the route that is pushed,
        // while back pops this entry.
        ActivityScreen(
            onBack = { navController.popBackStack() },
            onOpenTx = { txid -> navController.navigate(Routes.txDetail(txid)) },
        )
    }
}
