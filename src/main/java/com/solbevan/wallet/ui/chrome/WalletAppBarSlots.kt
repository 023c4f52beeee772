/*
 * Shared app-bar slot contents: an empty trailing-actions lambda for bars without actions, plus
 * back and close icons tinted with the wallet text colour.
 */
package com.solbevan.wallet.ui.chrome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors

internal val noActions: @Composable RowScope.() -> Unit = { }

internal val backIcon = @Composable {
    Icon(WalletIcons.back, contentDescription = "Back", tint = WalletColors.text)
}

internal val closeIcon = @Composable {
    Icon(WalletIcons.close, contentDescription = "Close", tint = WalletColors.text)
}
