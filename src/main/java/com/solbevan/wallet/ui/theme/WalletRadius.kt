/*
 * Shared corner radii in dp, growing from 10 dp to 18 dp.
 */
package com.solbevan.wallet.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radii, from controls (md) to cards (xl). */
object WalletRadius {
    val md = 10.dp
    val lg = 14.dp
    val xl = 18.dp
}
