package com.solbevan.wallet.ui.atoms

import androidx.compose.ui.graphics.Color

/**
 * Colours for one button: background, foreground and border. Private, so only this file can build
 * one.
 */
private data class BtnStyle(
    val bg: Color,
    val fg: Color,
    val border: Color,
)
