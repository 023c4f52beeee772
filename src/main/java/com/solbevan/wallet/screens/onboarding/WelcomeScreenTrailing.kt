/*
 * Provides the welcome screen's trailing slot content, a RowScope lambda that draws
 * WelcomeScreenArrow, as one shared object member.
 */
package com.solbevan.wallet.screens.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object WelcomeScreenTrailing {

    /**
     * Held in an object, so every caller reuses this same lambda instance.
     */
    internal val arrow: @Composable RowScope.() -> Unit = { WelcomeScreenArrow() }

}
