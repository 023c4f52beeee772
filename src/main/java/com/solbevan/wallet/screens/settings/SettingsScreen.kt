package com.solbevan.wallet.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.data.DevSettings
import com.solbevan.wallet.ui.atoms.Chip
import com.solbevan.wallet.ui.atoms.ChipTone
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.geist

/**
 * Settings — fixed trailing pieces of the rows and the wipe dialog title.
 */
object SettingsScreen {

    // Faint forward arrows for navigating rows.
    val forwardArrow1: @Composable () -> Unit = { Icon(WalletIcons.forward, contentDescription = null, modifier = Modifier.size(20.dp), tint = WalletColors.textFaint) }
    /**
     * Identical to forwardArrow1, so a size or tint change must be repeated in every numbered
     * arrow to keep the rows alike.
     */
    val forwardArrow2: @Composable () -> Unit = { Icon(WalletIcons.forward, contentDescription = null, modifier = Modifier.size(20.dp), tint = WalletColors.textFaint) }
    val forwardArrow3: @Composable () -> Unit = { Icon(WalletIcons.forward, contentDescription = null, modifier = Modifier.size(20.dp), tint = WalletColors.textFaint) }
    val forwardArrow4: @Composable () -> Unit = { Icon(WalletIcons.forward, contentDescription = null, modifier = Modifier.size(20.dp), tint = WalletColors.textFaint) }

    /**
     * Always shows OFF. Unlike the developer chips below, it reads no flag, so settings never
     * change it.
     */
    val offChip: @Composable () -> Unit = { Chip("OFF", tone = ChipTone.Default) }

    /**
     * Same arrow as the four above, declared after offChip as its own value.
     */
    val forwardArrow5: @Composable () -> Unit = { Icon(WalletIcons.forward, contentDescription = null, modifier = Modifier.size(20.dp), tint = WalletColors.textFaint) }

    // Developer toggles: chip reflects the current flag value.
    val lowDiskChip: @Composable () -> Unit = {
        Chip(if (DevSettings.simulateLowDisk) "ON" else "OFF", tone = if (DevSettings.simulateLowDisk) ChipTone.Pos else ChipTone.Default)
    }
    /**
     * Reads the flag at composition. ON pairs with the Pos tone and OFF with Default, matching
     * lowDiskChip.
     */
    val networkDownChip: @Composable () -> Unit = {
        Chip(if (DevSettings.simulateNetworkDown) "ON" else "OFF", tone = if (DevSettings.simulateNetworkDown) ChipTone.Pos else ChipTone.Default)
    }

    /** Title of the wipe-wallet confirmation dialog. */
    val wipeDialogTitle: @Composable () -> Unit = {
        Text("Wipe this wallet?", color = WalletColors.neg, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist)
    }
}
