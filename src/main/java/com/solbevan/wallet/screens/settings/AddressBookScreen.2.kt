package com.solbevan.wallet.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.geist

/**
 * Address book — fixed composable pieces of the screen.
 */
object AddressBookScreen {
    /** Accent arrow shown on the "Add manually" entry. */
    val addManuallyIcon: @Composable () -> Unit = {
        Icon(WalletIcons.forward, contentDescription = "Add manually", modifier = Modifier.size(20.dp), tint = WalletColors.accent)
    }

    /** Title of the remove-contact confirmation dialog. */
    val removeDialogTitle: @Composable () -> Unit = {
        Text("Remove from address book?", color = WalletColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist)
    }
}
