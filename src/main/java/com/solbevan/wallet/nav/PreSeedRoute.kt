/*
 * Wires the pre-seed screen into navigation: Back pops this entry off the stack, and asking to see
 * the seed pushes the seed-display route on top of it.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.onboarding.PreSeedScreen

@Composable
fun AnimatedContentScope.PreSeedRoute(navController: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    PreSeedScreen(
        onBack = { navController.popBackStack() },
        onShowSeed = { navController.navigate("seed-display") },
    )
}
