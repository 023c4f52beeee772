package com.solbevan.wallet.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Home screen composables: a fact row with a label and a value, a dialog for a wrong device
// clock, and the call to action shown when the wallet has no coins yet.

@androidx.compose.runtime.Composable
private fun GccFact(label: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right. Top alignment keeps
    // both on the same first line when the value wraps.
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
        verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
        androidx.compose.material3.Text(
            label,
            color = com.solbevan.wallet.ui.theme.WalletColors.textFaint,
            fontSize = 11.sp,
            fontFamily = com.solbevan.wallet.ui.theme.geistMono,
        )
        androidx.compose.material3.Text(
            value,
            color = com.solbevan.wallet.ui.theme.WalletColors.text,
            fontSize = 11.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
            fontFamily = com.solbevan.wallet.ui.theme.geistMono,
        )
    }
    // This spacer is emitted into the caller's layout, not the Row. In a Column, every fact,
    // including the last, adds a 4dp gap below itself.
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(4.dp))
}

// Dialog shown when the device clock looks wrong; offers to open the phone settings.
@androidx.compose.runtime.Composable
private fun WrongClockModal(
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside the dialog or pressing back calls the same onDismiss as the Dismiss button.
    // The dialog keeps no visibility state of its own, so the caller must stop composing it to
    // hide it.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { com.solbevan.wallet.ui.atoms.Btn("Open phone settings", onOpenSettings, variant = com.solbevan.wallet.ui.atoms.BtnVariant.Primary, size = com.solbevan.wallet.ui.atoms.BtnSize.Sm) },
        dismissButton = { com.solbevan.wallet.ui.atoms.Btn("Dismiss", onDismiss, variant = com.solbevan.wallet.ui.atoms.BtnVariant.Ghost, size = com.solbevan.wallet.ui.atoms.BtnSize.Sm) },
        title = { androidx.compose.material3.Text("Check your phone's clock") },
        text = {
            androidx.compose.material3.Text(
                "Your phone's date and time look wrong. Set them to automatic in the phone settings."
            )
        },
        containerColor = com.solbevan.wallet.ui.theme.WalletColors.surface,
        titleContentColor = com.solbevan.wallet.ui.theme.WalletColors.text,
        textContentColor = com.solbevan.wallet.ui.theme.WalletColors.textMid,
    )
}

/**
 * This composable is stateless. Its only action is to call onShowReceive, and the caller decides
 * when the wallet counts as empty.
 */
@androidx.compose.runtime.Composable
private fun EmptyHomeReceiveCta(onShowReceive: () -> Unit) {
    // Only REGTEST selects the `make fund` hint; every other network falls through to the faucet
    // text. The value is read on each composition, so a network change shows up on the next
    // recomposition.
    val regtest = com.solbevan.wallet.data.NetworkConfig.current.net ==
        com.solbevan.wallet.data.NetworkConfig.Net.REGTEST
    androidx.compose.foundation.layout.Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        androidx.compose.foundation.layout.Box(
            Modifier
                .size(72.dp)
                .background(
                    com.solbevan.wallet.ui.theme.WalletColors.accent.copy(alpha = 0.12f),
                    androidx.compose.foundation.shape.RoundedCornerShape(
                        com.solbevan.wallet.ui.theme.WalletRadius.lg
                    ),
                )
                .border(
                    1.dp,
                    com.solbevan.wallet.ui.theme.WalletColors.accent.copy(alpha = 0.35f),
                    androidx.compose.foundation.shape.RoundedCornerShape(
                        com.solbevan.wallet.ui.theme.WalletRadius.lg
                    ),
                ),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            // The icon is decorative, so it has no content description and the heading below
            // carries the meaning. At 36dp it is half the 72dp tile.
            androidx.compose.material3.Icon(
                com.solbevan.wallet.ui.icons.WalletIcons.scan,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = com.solbevan.wallet.ui.theme.WalletColors.accent,
            )
        }
        androidx.compose.foundation.layout.Spacer(
            androidx.compose.ui.Modifier.height(com.solbevan.wallet.ui.theme.WalletSpace.md)
        )
        androidx.compose.material3.Text(
            "Receive your first coins",
            color = com.solbevan.wallet.ui.theme.WalletColors.text,
            fontSize = 18.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            fontFamily = com.solbevan.wallet.ui.theme.geist,
        )
        androidx.compose.foundation.layout.Spacer(
            androidx.compose.ui.Modifier.height(com.solbevan.wallet.ui.theme.WalletSpace.sm)
        )
        androidx.compose.material3.Text(
            // Network-aware helper text: on regtest the wallet is funded via `make fund`,
            // otherwise from a peer send or a public faucet.
            if (regtest) {
                "Tap Receive to show your QR. Ask someone to send Bitcoin to it, or " +
                    "fund a regtest wallet with `make fund A=<your-address>`."
            } else {
                "Tap Receive to show your QR. Ask someone to send Bitcoin to it, or " +
                    "get testnet coins from a public faucet (e.g. coinfaucet.eu)."
            },
            color = com.solbevan.wallet.ui.theme.WalletColors.textMute,
            fontSize = 13.sp,
            fontFamily = com.solbevan.wallet.ui.theme.geist,
            lineHeight = 19.sp,
        )
        androidx.compose.foundation.layout.Spacer(
            androidx.compose.ui.Modifier.height(com.solbevan.wallet.ui.theme.WalletSpace.lg)
        )
        com.solbevan.wallet.ui.atoms.Btn(
            "Show my receive QR",
            onShowReceive,
            variant = com.solbevan.wallet.ui.atoms.BtnVariant.Primary,
            size = com.solbevan.wallet.ui.atoms.BtnSize.Md,
            fullWidth = true,
        )
    }
}
