/*
 * Renders the onboarding welcome screen as a navigation destination and sends its two choices to
 * separate routes.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.onboarding.WelcomeScreen

internal class WelcomeDestination (private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Both choices push onto the stack without popping welcome, so back from "pre-seed" or
        // "restore" returns here.
        WelcomeScreen(
            onCreateNew = { navController.navigate("pre-seed") },
            onRestore = { navController.navigate("restore") },
        )
    }
}
