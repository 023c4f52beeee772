/*
 * Binds ChangePinScreen's two exits to the NavHostController; the route holds no PIN state of its
 * own.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.settings.ChangePinScreen

/**
 * Route body for changing the PIN. Back and Done behave the same: they pop one entry and clear
 * nothing.
 */
@Composable
internal fun ChangePinRoute(navController: NavHostController, animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
                                                val onBack: () -> Unit = { navController.popBackStack() }
                                                // Done pops rather than navigating somewhere new, so
                                                // after a PIN change the user lands on whatever
                                                // pushed this route, such as settings.
                                                val onDone: () -> Unit = { navController.popBackStack() }
                                                ChangePinScreen(onBack = onBack, onDone = onDone)
}
