package com.solbevan.wallet.ui.atoms

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Layout numbers for one button: height, inner padding, gap and text size. Private, so only this
 * file can build one.
 */
private data class BtnMetrics(
    val height: Dp,
    val padding: PaddingValues,
    val gap: Dp,
    val fontSize: TextUnit,
)
