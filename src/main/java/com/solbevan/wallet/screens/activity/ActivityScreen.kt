/*
 * Lists the wallet's transactions under a filter chosen from a row of chips. The filter lives in
 * local state; each recomposition re-reads BdkWallet.transactions and filters it, and a chip tap
 * changes the state, which recomposes and refilters. Rows reuse Home's TxRow and report the tapped
 * txid through onOpenTx.
 */
package com.solbevan.wallet.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.screens.home.TxRow
import com.solbevan.wallet.ui.atoms.Chip
import com.solbevan.wallet.ui.atoms.ChipTone
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geistMono

/**
 * Activity list filters; private, so visible only in this file.
 */
private enum class Filter { All, Sent, Received, Pending }

/**
 * The wallet's whole history, in BdkWallet's order (pending first, then newest), with
 * All / Sent / Received / Pending filters. Tapping a row opens that transaction's detail.
 */
@Composable
fun ActivityScreen(onBack: () -> Unit, onOpenTx: (String) -> Unit) {
    // Held with remember, not rememberSaveable, so the choice survives recomposition but resets to
    // All when the screen is recreated, for instance on rotation.
    var filter by remember { mutableStateOf(Filter.All) }
    // Sent and Received split on the net amount as TxDetailScreen does: a zero net counts as
    // received.
    val txs = BdkWallet.transactions.filter {
        when (filter) {
            Filter.All -> true
            // Net outgoing only: sent 5000 and received 1200 counts as Sent.
            Filter.Sent -> it.sent > it.received
            // The exact complement of Sent, so every transaction falls in one of the two; sent 0
            // and received 3000 is Received.
            Filter.Received -> it.sent <= it.received
            // Pending ignores direction, so an unconfirmed payment also appears under Sent or
            // Received.
            Filter.Pending -> it.confirmationTime == null
        }
    }

    // verticalScroll composes every row at once rather than lazily, so cost grows with the full
    // history.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
    ) {
        WalletAppBar(title = "Activity", onBack = onBack)
        Spacer(Modifier.height(WalletSpace.md))
        Row(horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
            // Chips follow declaration order, All, Sent, Received, Pending, and show the enum name
            // as their label.
            for (f in Filter.entries) {
                Chip(
                    f.name,
                    modifier = Modifier.clickable { filter = f },
                    tone = if (f == filter) ChipTone.Accent else ChipTone.Default,
                )
            }
        }
        Spacer(Modifier.height(WalletSpace.md))
        // Also shown when history exists but the chosen filter matches nothing.
        if (txs.isEmpty()) {
            Text("No transactions.", color = WalletColors.textFaint, fontSize = 12.sp, fontFamily = geistMono)
        } else {
            // The same hairline container and rows as Home's activity list.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                    .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg)),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                // Each lambda captures its own tx, so a tap reports that row's txid.
                for (tx in txs) TxRow(tx, onClick = { onOpenTx(tx.txid) })
            }
        }
    }
}
