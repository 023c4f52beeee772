/*
 * Shared spacing scale in dp, in steps from 4 dp to 32 dp.
 */
package com.solbevan.wallet.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing steps. */
object WalletSpace {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
