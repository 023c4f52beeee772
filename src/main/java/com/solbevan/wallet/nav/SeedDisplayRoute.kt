/*
 * Links the seed display screen to navigation: Back pops this entry, and confirming the words are
 * written down pushes seed-verify on top, keeping this screen beneath it.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.onboarding.SeedDisplayScreen

@Composable
fun AnimatedContentScope.SeedDisplayRoute(navController: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    SeedDisplayScreen(
        onBack = { navController.popBackStack() },
        onWritten = { navController.navigate("seed-verify") },
    )
}
