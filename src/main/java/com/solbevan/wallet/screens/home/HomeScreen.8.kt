package com.solbevan.wallet.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geistMono
import kotlin.math.abs
import org.pelrador.TransactionDetails

/**
 * One tappable history row: signed amount, confirmation status and short txid.
 */
@Composable
private fun TxRow(d: TransactionDetails, onClick: () -> Unit) {
    // Net = sats received to us minus sats we spent from us.
    val net = d.received.toLong() - d.sent.toLong()
    val isPending = d.confirmationTime == null
    // Zero net counts as incoming and shows "+"; "−" is the Unicode minus sign, not a hyphen.
    val sign = if (net >= 0) "+" else "−"
    // Sats to whole coins at 1e8 sats per coin, e.g. net −150000 gives 0.00150000 with the "−"
    // sign.
    val amt = abs(net) / 1e8
    val amtColor = if (net >= 0) WalletColors.pos else WalletColors.text
    val unit = if (NetworkConfig.current.net == NetworkConfig.Net.GCC_PREVIEW) "GCC" else "BTC"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = WalletSpace.md, vertical = WalletSpace.sm + 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "$sign%.8f ".format(amt) + unit,
                color = amtColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geistMono,
            )
            Spacer(Modifier.height(2.dp))
            val confTime = d.confirmationTime
            // Both checks are needed so confTime smart-casts to non-null; the mask prints the
            // height as an unsigned 32-bit number (0..4294967295), never negative.
            val statusText = if (!isPending && confTime != null) {
                "confirmed · block ${confTime.height.toLong() and 0xFFFFFFFFL}"
            } else {
                "pending · waiting for confirmation"
            }
            val statusColor = if (isPending) WalletColors.warn else WalletColors.textMute
            Text(
                text = statusText,
                color = statusColor,
                fontSize = 10.5.sp,
                fontFamily = geistMono,
            )
        }
        // First 8 and last 6 txid characters; a txid shorter than 14 characters repeats
        // characters.
        val shortId = d.txid.take(8) + "…" + d.txid.takeLast(6)
        Text(text = shortId, color = WalletColors.textFaint, fontSize = 10.sp, fontFamily = geistMono)
    }
}
