package com.solbevan.wallet.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono

// Activity section of the home screen: its header, pending notice,
// transaction rows and "see all" link.
@Composable
private fun ActivityList(
    onTxClick: (String) -> Unit,
    onReceiveClick: () -> Unit = {},
    onSeeAllClick: () -> Unit = {},
    showEmptyReceiveCta: Boolean = false,
) {
    // Re-read on each recomposition so newly-synced txs show up.
    val txs = BdkWallet.transactions
    Column(Modifier.fillMaxWidth()) {
        // ALL CAPS Geist Mono letter-spaced overline.
        Text(
            "ACTIVITY",
            color = WalletColors.textFaint,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = geistMono,
            letterSpacing = 0.14.em,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        // The CTA check must come first: with an empty list and the flag off, the loading text
        // stays up, so a wallet that truly has no txs reads as still loading.
        if (txs.isEmpty() && showEmptyReceiveCta) {
            EmptyHomeReceiveCta(onReceiveClick)
        } else if (txs.isEmpty()) {
            Text(
                "Loading transactions…",
                color = WalletColors.textFaint,
                fontSize = 12.sp,
                fontFamily = geistMono,
            )
        } else {
            // Banner shown while any tx hasn't confirmed yet. On regtest
            // new blocks need to be mined explicitly.
            val unconfirmed = txs.filter { it.confirmationTime == null }
            // One flag picks both the banner label and the instruction text below it, so the two
            // always agree on the network.
            val isRegtest = NetworkConfig.current.net == NetworkConfig.Net.REGTEST
            // The banner counts pending txs across the whole list, not only the previewed ten, so
            // a pending tx past the cap still shows it.
            if (unconfirmed.isNotEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(WalletColors.warn.copy(alpha = 0.08f), RoundedCornerShape(WalletRadius.md))
                        .border(1.dp, WalletColors.warn.copy(alpha = 0.35f), RoundedCornerShape(WalletRadius.md))
                        .padding(WalletSpace.md),
                ) {
                    // All-caps mono label above, prose below.
                    Text(
                        if (isRegtest) "PENDING — REGTEST NEEDS A BLOCK"
                        else "PENDING — WAITING FOR THE NEXT BLOCK",
                        color = WalletColors.warn,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = geistMono,
                        letterSpacing = 0.14.em,
                    )
                    Spacer(Modifier.height(WalletSpace.xs))
                    // The regtest text is a shell snippet, so it uses the mono font and a fixed
                    // line height to keep the indented lines aligned.
                    if (isRegtest) {
                        Text(
                            "On regtest-host.example, run:\n" +
                            "  cd ~/projects/getcrypto/wallet/regtest\n" +
                            "  make mine N=1",
                            color = WalletColors.textMute,
                            fontSize = 11.sp,
                            fontFamily = geistMono,
                            lineHeight = 16.sp,
                        )
                    } else {
                        Text(
                            "Bitcoin blocks land ~every 10 min. " +
                            "Transactions confirm with 1 block. " +
                            "Until then, wallet auto-syncs every 20s.",
                            color = WalletColors.textMute,
                            fontSize = 12.sp,
                            fontFamily = geist,
                            lineHeight = 17.sp,
                        )
                    }
                    Spacer(Modifier.height(WalletSpace.xs))
                    Text(
                        "Wallet auto-syncs every 20s while anything is pending.",
                        color = WalletColors.textFaint,
                        fontSize = 11.sp,
                        fontFamily = geist,
                    )
                }
                Spacer(Modifier.height(WalletSpace.sm))
            }
            // Single hairline container around the whole feed; rows are
            // separated by 1dp gaps.
            val previewLimit = 10
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                    .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg)),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                // Preview: show the first 10 on Home; user taps "See all"
                // for the full set.
                for (tx in txs.take(previewLimit)) {
                    // Each loop pass has its own tx, so every row's click passes that row's txid
                    // rather than the last one.
                    TxRow(tx, onClick = { onTxClick(tx.txid) })
                }
            }
            // Over ten txs, the count and link are shown, e.g. 25 txs gives "Showing 10 of 25.";
            // four to ten get only the link, and one to three get no link at all.
            if (txs.size > previewLimit) {
                Spacer(Modifier.height(WalletSpace.sm))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight makes the count fill the leftover width, which pushes the link to the
                    // right edge.
                    Text(
                        "Showing $previewLimit of ${txs.size}.",
                        color = WalletColors.textFaint,
                        fontSize = 11.sp,
                        fontFamily = geist,
                        modifier = Modifier.weight(1f),
                    )
                    // The padding comes after clickable, so the tap area includes the padding
                    // around the link text.
                    Text(
                        "See all →",
                        color = WalletColors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = geist,
                        modifier = Modifier
                            .clickable { onSeeAllClick() }
                            .padding(WalletSpace.xs),
                    )
                }
            } else if (txs.size in 4..previewLimit) {
                // Even under the cap, offer a right-aligned link to the
                // full list.
                Spacer(Modifier.height(WalletSpace.sm))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This empty weighted spacer takes the row's free width so the lone link sits
                    // at the right, matching its place in the over-cap row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        "See all →",
                        color = WalletColors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = geist,
                        modifier = Modifier
                            .clickable { onSeeAllClick() }
                            .padding(WalletSpace.xs),
                    )
                }
            }
        }
    }

}
