/*
 * Links the seed verification screen to navigation: Back pops this entry, and a successful check
 * pushes pin-set, the same route a completed restore leads to.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.onboarding.SeedVerifyScreen

@Composable
fun AnimatedContentScope.SeedVerifyRoute(navController: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    SeedVerifyScreen(
        onBack = { navController.popBackStack() },
        onVerified = { navController.navigate("pin-set") },
    )
}
