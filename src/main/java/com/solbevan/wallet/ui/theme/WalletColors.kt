/*
 * Holds the app's fixed dark palette as Color constants shared by every screen and atom.
 */
package com.solbevan.wallet.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The dark palette. Text colours step down from text to textFaint; pos, neg, warn, accent and gold
 * sit on separate hues so a status never reads as another.
 */
object WalletColors {
    val bg = Color(0xFF0B0D10)
    val surface = Color(0xFF14171C)
    val surface2 = Color(0xFF1C2027)
    val border = Color(0xFF262B33)
    /**
     * WalletAppBar draws unlit step bars in borderHi and lit ones in accent.
     */
    val borderHi = Color(0xFF3A414D)

    val text = Color(0xFFF2F4F7)
    val textMid = Color(0xFFC5CAD3)
    val textMute = Color(0xFF9098A5)
    /**
     * ActivityScreen uses textFaint for its empty-list message.
     */
    val textFaint = Color(0xFF7A8290)

    val accent = Color(0xFF4DA3FF)
    val accentDim = Color(0xFF2F6FB3)
    // Ink for labels on accent and gold fills.
    val accentInk = Color(0xFF06121F)

    val pos = Color(0xFF3DD68C)
    val neg = Color(0xFFFF5A5F)
    val warn = Color(0xFFFF9F43)
    val gold = Color(0xFFF4D35E)
}
