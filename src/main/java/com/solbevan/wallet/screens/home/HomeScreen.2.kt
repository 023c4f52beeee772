package com.solbevan.wallet.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.data.PriceTicker
import com.solbevan.wallet.ui.atoms.Chip
import com.solbevan.wallet.ui.atoms.ChipTone
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import java.text.NumberFormat
import java.util.Locale
import org.pelrador.Balance

// Balance card: the network label, the confirmed amount, the fiat value or preview note,
// and the pending and maturing chips.
@Composable
private fun BalanceCard(balance: Balance?, syncing: Boolean) {
    // A null balance counts as zero throughout, so the card shows 0.00000000 before the first load
    // instead of hiding.
    val sats = balance?.confirmed?.toLong() ?: 0L
    // Trusted and untrusted pending are summed into one incoming figure. The confirmed amount
    // includes neither.
    val pending = (balance?.trustedPending?.toLong() ?: 0L) +
        (balance?.untrustedPending?.toLong() ?: 0L)
    val immature = balance?.immature?.toLong() ?: 0L
    // There are 100,000,000 sats per coin, so 12_345_678 sats gives 0.12345678.
    val btc = sats / 100_000_000.0

    // On the preview network no fiat value is shown; the card uses a gold
    // treatment and a "no market value" note instead.
    val current = NetworkConfig.current
    // Every preview branch below keys off this one check, so the label, unit, colours and note
    // switch together.
    val isPreview = current.net == NetworkConfig.Net.GCC_PREVIEW
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isPreview) WalletColors.gold.copy(alpha = 0.06f) else WalletColors.surface,
                RoundedCornerShape(WalletRadius.xl),
            )
            .border(
                1.dp,
                if (isPreview) WalletColors.gold else WalletColors.borderHi,
                RoundedCornerShape(WalletRadius.xl),
            )
            .padding(WalletSpace.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Network label row
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (isPreview) {
                Text(
                    "★",
                    color = WalletColors.gold,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = geist,
                )
            }
            Text(
                (if (isPreview) "GCC" else "BTC") + " · " +
                    (if (isPreview) "PREVIEW" else current.net.name),
                color = if (isPreview) WalletColors.gold else WalletColors.textFaint,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geistMono,
                letterSpacing = 0.14.em,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "%.8f".format(btc),
                color = WalletColors.text,
                fontSize = 38.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geistMono,
            )
            Spacer(Modifier.padding(start = 6.dp))
            Text(
                if (isPreview) "GCC" else "BTC",
                modifier = Modifier.padding(bottom = 6.dp),
                color = WalletColors.textMute,
                fontSize = 14.sp,
                fontFamily = geistMono,
            )
        }
        if (!isPreview) {
            // Reference fiat value in GBP, shown only once a price is known
            val gbpPerBtc = PriceTicker.gbpPerBtc
            // Until the ticker has a price, the fiat line is left out entirely, with no
            // placeholder.
            if (gbpPerBtc != null) {
                // For example, 50,000 GBP per coin times 0.5 gives 25,000, which Locale.UK formats
                // as £25,000.00.
                val gbp = gbpPerBtc * btc
                val fmt = NumberFormat.getCurrencyInstance(Locale.UK)
                Spacer(Modifier.height(4.dp))
                Text(
                    "≈ " + fmt.format(gbp) + " GBP · regtest price (mainnet ref)",
                    color = WalletColors.textMute,
                    fontSize = 12.sp,
                    fontFamily = geistMono,
                )
            }
        } else {
            Spacer(Modifier.height(4.dp))
            Text(
                "no market value · pre-mainnet preview",
                color = WalletColors.gold.copy(alpha = 0.85f),
                fontSize = 12.sp,
                fontFamily = geistMono,
            )
        }
        // The pending and maturing chips appear only for positive totals. A zero total hides them.
        if (pending > 0L) {
            Spacer(Modifier.height(6.dp))
            Chip("+ %.8f BTC incoming".format(pending / 100_000_000.0), tone = ChipTone.Warn)
        }
        if (immature > 0L) {
            Spacer(Modifier.height(6.dp))
            Chip("+ %.8f BTC maturing (coinbase, 100 conf)".format(immature / 100_000_000.0), tone = ChipTone.Warn)
        }
        if (syncing) {
            Spacer(Modifier.height(WalletSpace.md))
            Text(
                "syncing with regtest node…",
                color = WalletColors.textMute,
                fontSize = 11.sp,
                fontFamily = geistMono,
                letterSpacing = 0.04.em,
            )
        }
    }
}
