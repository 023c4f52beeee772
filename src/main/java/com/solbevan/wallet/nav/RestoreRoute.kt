/*
 * Connects the restore screen to navigation: Back pops this entry, the scan action pushes scan-qr
 * above it, and a completed restore pushes pin-set, leaving restore on the stack beneath.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.onboarding.RestoreScreen

@Composable
fun AnimatedContentScope.RestoreRoute(navController: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    RestoreScreen(
        onBack = { navController.popBackStack() },
        onScanQr = { navController.navigate("scan-qr") },
        onRestored = { navController.navigate("pin-set") },
    )
}
