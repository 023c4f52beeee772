/*
 * Holds the three colours a Chip draws: fill, text, outline.
 */
package com.solbevan.wallet.ui.atoms

import androidx.compose.ui.graphics.Color

internal data class ChipStyle(
    val bg: Color,
    val color: Color,
    val border: Color,
)
