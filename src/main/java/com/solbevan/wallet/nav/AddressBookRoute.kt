/*
 * Adapts AddressBookScreen to navigation, turning its back request into a pop on the shared
 * NavHostController.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.settings.AddressBookScreen

/**
 * Route body for the address book. Its only exit pops this single entry, back to the screen below
 * it.
 */
@Composable
internal fun AddressBookRoute(navController: NavHostController, animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
                                                // popBackStack returns false when nothing is popped;
                                                // that result is ignored here, so such a press does
                                                // nothing.
                                                val onBack: () -> Unit = { navController.popBackStack() }
                                                AddressBookScreen(onBack = onBack)
}
