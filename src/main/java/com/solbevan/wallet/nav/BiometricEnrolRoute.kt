/*
 * Ends onboarding: when enrolment completes, the PIN that PinSetRoute left in OnboardingSession is
 * dropped and the user moves to the home route.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.screens.onboarding.BiometricEnrolScreen

@Composable
fun AnimatedContentScope.BiometricEnrolRoute(navController: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    BiometricEnrolScreen(
        onDone = {
            // Clear the pending PIN from memory then navigate to Home.
            OnboardingSession.clearPendingPin()
            navController.navigate("home") {
                // Removes welcome and every entry above it from the back stack, so Back from home
                // cannot reopen onboarding.
                popUpTo("welcome") { inclusive = true }
            }
        },
    )
}
