/*
 * Draws a right-pointing arrow glyph in the accent ink colour, at 16 sp in the geist font.
 */
package com.solbevan.wallet.screens.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.geist

/**
 * The RowScope receiver means this can only be called inside a Row's content.
 */
@Composable
internal fun RowScope.WelcomeScreenArrow() {
    Text("→", color = WalletColors.accentInk, fontSize = 16.sp, fontFamily = geist)
}
