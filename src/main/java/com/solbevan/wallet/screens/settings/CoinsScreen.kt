/*
 * Renders a scrolling settings page that lists coins as uniform cards between an intro note and
 * two closing paragraphs. Its only runtime input is NetworkConfig.current.net, read while
 * composing. When that value equals GCC_PREVIEW, the BTC and GCC rows change their status text,
 * and the BTC row also changes its chip tone. Every card is drawn by the private CoinRow from
 * plain parameters. The back action goes straight to the app bar.
 */
package com.solbevan.wallet.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.em

import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.ui.atoms.Chip
import com.solbevan.wallet.ui.atoms.ChipTone
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono

/** Lists the supported and upcoming coins. BTC is on by default; GCC
 *  shows as a preview, switching its chip when the GCC preview network
 *  is selected. */
@Composable
fun CoinsScreen(onBack: () -> Unit) {
    // The modifier order matters here. verticalScroll comes before both padding calls, so the
    // horizontal inset and the bottom xxl gap become part of the scrolled content. The bottom gap
    // therefore scrolls into view after the last paragraph instead of reserving a fixed strip of
    // the viewport.
    Column(
        modifier = Modifier.fillMaxSize().background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
    ) {
        WalletAppBar(title = "Coins", onBack = onBack)
        Spacer(Modifier.height(WalletSpace.md))
        Text(
            "The wallet starts BTC-only. Other coins enable one at a time " +
            "so first launch doesn't try to sync 8 chains.",
            color = WalletColors.textMute, fontSize = 13.sp, fontFamily = geist,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(WalletSpace.lg))
        // One flag drives both leading rows. When it is true, BTC shows "available" with the
        // Default tone and GCC shows "★ preview live". When it is false, BTC shows "ON · default"
        // with the Pos tone and GCC shows "★ preview · Network". GCC keeps the Gold tone in both
        // cases.
        val gccPreview = NetworkConfig.current.net == NetworkConfig.Net.GCC_PREVIEW
        // spacedBy inserts the sm gap only between adjacent cards, not above the first one or
        // below the last. The outer spacers alone set the distance to the surrounding text.
        Column(verticalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
            CoinRow(
                ticker = "BTC", name = "Bitcoin",
                color = WalletColors.accent,
                status = if (gccPreview) "available" else "ON · default",
                statusTone = if (gccPreview) ChipTone.Default else ChipTone.Pos,
                premium = false,
                detail = "SHA-256 · ~10 min blocks · UTXO transparent",
            )
            // GCC is the only row passed premium = true, so it is the only card whose badge gets
            // the star overlay.
            CoinRow(
                ticker = "GCC", name = "Get Crypto Coin",
                color = WalletColors.gold,
                status = if (gccPreview) "★ preview live" else "★ preview · Network",
                statusTone = ChipTone.Gold,
                premium = true,
                detail = "KawHash · 60-sec blocks · 100M cap · no premine",
            )
            // From here on, each row is static and shares the same "soon" status, Default tone and
            // non-premium flag. Only the ticker, name, color and detail differ, and none of these
            // values depend on the selected network.
            CoinRow(
                ticker = "XMR", name = "Monero",
                color = Color(0xFFE65100),
                status = "soon", statusTone = ChipTone.Default, premium = false,
                detail = "RandomX · 2-min blocks · ring signatures (private)",
            )
            CoinRow(
                ticker = "KAS", name = "Kaspa",
                color = Color(0xFF26A69A),
                status = "soon", statusTone = ChipTone.Default, premium = false,
                detail = "kHeavyHash · 1-sec BlockDAG · UTXO transparent",
            )
            CoinRow(
                ticker = "RVN", name = "Ravencoin",
                color = Color(0xFFEF5350),
                status = "soon", statusTone = ChipTone.Default, premium = false,
                detail = "KAWPOW · ~1-min blocks · UTXO transparent",
            )
            CoinRow(
                ticker = "ETC", name = "Ethereum Classic",
                color = Color(0xFF66BB6A),
                status = "soon", statusTone = ChipTone.Default, premium = false,
                detail = "Etchash · ~13-sec blocks · account model",
            )
            CoinRow(
                ticker = "DASH", name = "Dash",
                color = Color(0xFF42A5F5),
                status = "soon", statusTone = ChipTone.Default, premium = false,
                detail = "X11 · ~2.5-min blocks · InstantSend",
            )
            CoinRow(
                ticker = "ZEC", name = "Zcash",
                color = Color(0xFFFFB300),
                status = "soon", statusTone = ChipTone.Default, premium = false,
                detail = "Equihash · ~75-sec blocks · optional shielded zk-SNARK",
            )
        }
        Spacer(Modifier.height(WalletSpace.xl))
        Text(
            "GCC preview is visual-only today — flip it on from Settings → " +
            "Network → 'GCC testnet preview'. Backend is still Bitcoin " +
            "regtest until the GCC chain forks, but Home picks up gold " +
            "treatment + the ★ premium badge + the About GCC facts card.",
            color = WalletColors.textMid, fontSize = 12.sp, fontFamily = geist,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(WalletSpace.md))
        Text(
            "Coming up: each coin gets its own per-coin Home (balance, " +
            "activity, receive QR with the right URI scheme). The Send " +
            "picker lets you pick the source coin per transaction. " +
            "Privacy badge on XMR and ZEC. See spec 25 for the architecture.",
            color = WalletColors.textFaint, fontSize = 12.sp, fontFamily = geist,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Builds one coin card as a horizontal row: a 36dp tinted circle holding the ticker, a flexible
 * name/detail column, and a trailing status chip. The card sits on the surface color with a 1dp
 * border, and both use the same lg rounded shape, so the outline follows the filled area exactly.
 */
@Composable
private fun CoinRow(
    ticker: String, name: String, color: Color,
    status: String, statusTone: ChipTone,
    premium: Boolean, detail: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
            .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
            .padding(WalletSpace.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The fill and outline are both derived from the row color, at 16% and 50% alpha, while
        // the ticker text uses the full color. This lets each coin tint its own badge from a
        // single parameter.
        Box(
            Modifier.size(36.dp)
                .background(color.copy(alpha = 0.16f), CircleShape)
                .border(1.dp, color.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(ticker, color = color, fontSize = 10.sp,
                fontFamily = geistMono, fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.06.em)
            // Inside the Box, the ticker stays centered by contentAlignment. The star overrides
            // that with its own BottomEnd alignment and is nudged inward by 4dp from the end and
            // 2dp from the bottom, so it overlaps the circle's corner region rather than its edge.
            if (premium) {
                Text("★", modifier = Modifier.align(Alignment.BottomEnd)
                    .padding(end = 4.dp, bottom = 2.dp),
                    color = color, fontSize = 7.sp)
            }
        }
        Spacer(Modifier.size(WalletSpace.md))
        // weight(1f) gives the column all the width left after the badge and spacer. This pushes
        // the chip to the right edge and makes a long detail string wrap inside the column instead
        // of squeezing the chip.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(name, color = WalletColors.text, fontSize = 14.sp,
                fontFamily = geist, fontWeight = FontWeight.Medium)
            Text(detail, color = WalletColors.textMute, fontSize = 10.5.sp,
                fontFamily = geistMono, lineHeight = 14.sp)
        }
        // The chip receives the status text and tone exactly as the caller passed them, so all
        // status wording and coloring logic lives in CoinsScreen.
        Chip(status, tone = statusTone)
    }
}
