/*
 * Binds EnableBiometricScreen's Back and Done to one-entry pops on the NavHostController, with no
 * state kept in the route.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.settings.EnableBiometricScreen

/**
 * Route body for enabling biometrics. Back and Done both pop just this entry and leave the
 * screen underneath unchanged.
 */
@Composable
internal fun EnableBiometricRoute(navController: NavHostController, animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
                                                val onBack: () -> Unit = { navController.popBackStack() }
                                                // Completing the flow pops exactly like Back, so the
                                                // user lands on the entry that opened it, such as
                                                // settings.
                                                val onDone: () -> Unit = { navController.popBackStack() }
                                                EnableBiometricScreen(onBack = onBack, onDone = onDone)
}
