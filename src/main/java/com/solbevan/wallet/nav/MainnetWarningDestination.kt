/*
 * Renders the mainnet warning screen as a navigation destination and maps its back and switched
 * callbacks onto the held controller's back stack.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.settings.MainnetWarningScreen

internal class MainnetWarningDestination (private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // After a switch, every entry above "settings" is popped but settings itself stays, so the
        // user lands there; if no settings entry is on the stack, nothing is popped.
        MainnetWarningScreen(
            onBack = { navController.popBackStack() },
            onSwitched = { navController.popBackStack("settings", inclusive = false) },
        )
    }
}
