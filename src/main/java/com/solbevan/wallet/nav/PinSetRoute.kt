/*
 * Stores the seed under the chosen PIN, then keeps the PIN in OnboardingSession for the biometric
 * step, which clears it once enrolment is done.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.data.SeedVault
import com.solbevan.wallet.screens.onboarding.PinSetScreen

@Composable
fun AnimatedContentScope.PinSetRoute(navController: NavHostController, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
    // With no seed words in the session the callback returns early, storing nothing and staying on
    // this screen; words are joined with single spaces, so [a, b] becomes "a b".
    PinSetScreen(
        onSet = { pin ->
            val words = OnboardingSession.seedWords ?: return@PinSetScreen
            SeedVault.store(words.joinToString(" "), pin)
            // Save PIN for biometric enrolment step, then navigate there.
            OnboardingSession.setPendingPin(pin)
            navController.navigate("biometric-enrol")
        },
    )
}
