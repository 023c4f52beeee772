/*
 * Lists six named button variants as enum constants, in declaration order.
 */
package com.solbevan.wallet.ui.atoms

enum class BtnVariant {
    Primary,
    Secondary,
    Outline,
    Ghost,
    Gold,
    Danger,
}
