/*
 * Declares three ordered button size constants, ordinal following declaration order.
 */
package com.solbevan.wallet.ui.atoms

enum class BtnSize {
    Sm,
    Md,
    Lg,
}
