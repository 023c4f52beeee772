/*
 * Hosts the QR scanner as a route whose two exits both pop it off the stack; this route ignores
 * the scanned value and passes nothing on to the previous entry.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.scan.ScanQrScreen

@Composable
fun AnimatedContentScope.ScanQrRoute(navController: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    ScanQrScreen(
        onBack = { navController.popBackStack() },
        onResult = { _ -> navController.popBackStack() },
    )
}
