/*
 * Colour tones for Chip; ActivityScreen uses Default and Accent.
 */
package com.solbevan.wallet.ui.atoms

/**
 * Chip colour tones. Chip.kt's `when` over this enum has no else branch, so it lists all six.
 */
enum class ChipTone {
    Default,
    Accent,
    Pos,
    Warn,
    Neg,
    Gold,
}
