/*
 * Shows one wallet transaction by id. Each recomposition looks the transaction up in
 * BdkWallet.transactions, works out a signed amount, status, fee and optional GBP estimate from
 * its satoshi fields, and stacks the cards in a scrolling column. Screen state lives in remember
 * slots: a copied flag for the txid card, plus the fee-bump fields showBumpSheet, bumpFeeTier,
 * bumping, bumpError and bumpedTxid. The bump card opens an AlertDialog whose confirm button runs
 * BdkWallet.bumpFee in the composition's coroutine scope. On success it stores the new txid, which
 * the lookup then prefers. BumpFeeRow draws one selectable tier and DetailItem one label/value
 * pair.
 */
package com.solbevan.wallet.screens.activity

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.Clipboard
import com.solbevan.wallet.data.FeeTier
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.data.PriceTicker
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.atoms.Chip
import com.solbevan.wallet.ui.atoms.ChipTone
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * TxDetailScreen.
 *
 * Header back · big signed amount + status chip · block / fee / timestamp
 * details · txid row with copy-to-clipboard · "View on blockstream.info"
 * outline button (MAINNET and TESTNET only).
 *
 * Pending txs that the user sent get a "Bump fee" button — calls
 * `BdkWallet.bumpFee` to broadcast a replacement with a higher
 * sat/vB rate. Once bumped, the new txid shows in a "BUMPED → xxx" chip.
 */
@Composable
fun TxDetailScreen(txid: String, onBack: () -> Unit) {
    // The context is captured once here and used both for the clipboard copy and for starting the
    // explorer intent.
    val ctx = LocalContext.current
    // This scope is cancelled when the screen leaves composition, so a bump still in flight at
    // that point is cancelled with it.
    val scope = rememberCoroutineScope()
    // This flag flips to true on the first tap, and nothing in this screen resets it, so the hint
    // stays on the copied text while the screen remains composed.
    var copied by remember { mutableStateOf(false) }

    // Fee-bump sheet state. Visible only while the tx is still pending +
    // outgoing.
    var showBumpSheet by remember { mutableStateOf(false) }
    // Priority is preselected. The choice is remembered at screen level, so it survives closing
    // and reopening the dialog.
    var bumpFeeTier by remember { mutableStateOf(FeeTier.Priority) }
    // While true, dismissing the dialog and Cancel are ignored, Confirm is disabled and does
    // nothing, and the progress line is shown.
    var bumping by remember { mutableStateOf(false) }
    // Holds the message of the last failed bump. It is cleared when a new attempt starts or when
    // the dialog is dismissed.
    var bumpError by remember { mutableStateOf<String?>(null) }
    // Stays null until a bump succeeds. Once set, it hides the bump card, shows the BUMPED chip,
    // and makes the lookup below prefer the replacement tx.
    var bumpedTxid by remember { mutableStateOf<String?>(null) }
    // The lookup runs on every recomposition and isn't remembered, so the screen follows the
    // current transaction list, and after a bump the replacement. A wiped tx falls into the null
    // branch.
    val tx = BdkWallet.transactions.let { l -> l.firstOrNull { it.txid == bumpedTxid } ?: l.firstOrNull { it.txid == txid } }

    // Every card sits in this scrolling column. The bump dialog is emitted after it, outside the
    // scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
    ) {
        WalletAppBar(title = "Transaction", onBack = onBack)

        Spacer(Modifier.height(WalletSpace.md))

        // Column's content lambda is inline, so this return leaves TxDetailScreen itself. Nothing
        // below, including the dialog, is composed when tx is null, which is what lets the dialog
        // use tx!! later.
        if (tx == null) {
            Text(
                "This transaction is no longer in your wallet (maybe wiped or replaced).",
                color = WalletColors.textMute,
                fontFamily = geist, fontSize = 14.sp, lineHeight = 20.sp,
            )
            Spacer(Modifier.height(WalletSpace.lg))
            Btn("Back to Home", onBack, variant = BtnVariant.Primary, size = BtnSize.Md, fullWidth = true)
            return
        }

        // Net effect on the wallet in satoshis. For example, received 50,000 and sent 150,000
        // gives −100,000, so the header reads "Sent".
        val netSat = tx.received.toLong() - tx.sent.toLong()
        // Converts satoshis to whole coins at 100,000,000 sat per coin, so −100,000 sat becomes a
        // magnitude of 0.001.
        val magnitude = kotlin.math.abs(netSat) / 100_000_000.0
        val sign = if (netSat >= 0) "+" else "−"
        val label = if (netSat >= 0) "Received" else "Sent"
        // A null confirmationTime means the tx is unconfirmed. This one flag drives the chip, the
        // regtest banner, the status row and the bump offer.
        val confirmed = tx.confirmationTime != null
        val isGcc = NetworkConfig.current.net == NetworkConfig.Net.GCC_PREVIEW
        val unit = if (isGcc) "GCC" else "BTC"
        // The GCC preview network is never priced, so gbp stays null there and the gold notice is
        // shown instead.
        val gbpPerBtc = if (isGcc) null else PriceTicker.gbpPerBtc
        val gbpFmt = NumberFormat.getCurrencyInstance(Locale.UK)
        // With a ticker of 50,000 GBP per BTC and a magnitude of 0.001, the UK currency formatter
        // gives "£50.00", and the card shows "≈ £50.00 GBP".
        val gbp = gbpPerBtc?.let { gbpFmt.format(it * magnitude) }

        // Amount card
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.xl))
                .border(1.dp, WalletColors.borderHi, RoundedCornerShape(WalletRadius.xl))
                .padding(WalletSpace.lg),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label.uppercase(),
                    fontFamily = geistMono,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.14.em,
                    color = WalletColors.textFaint,
                )
                // Confirmation status is binary here; no confirmation count is shown.
                if (confirmed) Chip("CONFIRMED", tone = ChipTone.Pos)
                else Chip("PENDING", tone = ChipTone.Warn)
            }
            Spacer(Modifier.height(WalletSpace.sm))
            Row(verticalAlignment = Alignment.Bottom) {
                // Always eight decimals with an explicit sign. The negative sign is a minus
                // character, not a hyphen, so −100,000 sat renders as "−0.00100000".
                Text(
                    "$sign%.8f".format(magnitude),
                    fontFamily = geistMono,
                    fontWeight = FontWeight.Medium,
                    fontSize = 32.sp,
                    color = if (netSat >= 0) WalletColors.pos else WalletColors.text,
                )
                Spacer(Modifier.padding(start = 6.dp))
                Text(
                    unit,
                    fontFamily = geistMono,
                    fontSize = 14.sp,
                    color = if (isGcc) WalletColors.gold else WalletColors.textMute,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
            // The gold notice appears only when there is no GBP figure and the network is GCC. A
            // non-GCC network without a ticker price shows neither line.
            if (gbp != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "≈ $gbp GBP",
                    fontFamily = geistMono,
                    fontSize = 13.sp,
                    color = WalletColors.textMute,
                )
            } else if (isGcc) {
                // Preview-network notice in gold.
                Spacer(Modifier.height(4.dp))
                Text(
                    "preview · no market value",
                    fontFamily = geistMono,
                    fontSize = 13.sp,
                    color = WalletColors.gold.copy(alpha = 0.75f),
                )
            }
        }

        Spacer(Modifier.height(WalletSpace.md))

        // Pending banner — guide user on how to confirm in regtest.
        if (!confirmed && NetworkConfig.current.net == NetworkConfig.Net.REGTEST) {
            // Shown only for unconfirmed transactions on REGTEST, where blocks appear only when
            // mined by hand.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        WalletColors.warn.copy(alpha = 0.08f),
                        RoundedCornerShape(WalletRadius.md),
                    )
                    .border(
                        1.dp,
                        WalletColors.warn.copy(alpha = 0.4f),
                        RoundedCornerShape(WalletRadius.md),
                    )
                    .padding(WalletSpace.md),
            ) {
                Text(
                    "REGTEST: AWAITING A BLOCK",
                    fontFamily = geistMono, fontSize = 11.sp,
                    letterSpacing = 0.14.em,
                    color = WalletColors.warn,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(WalletSpace.xs))
                // This is fixed instructional text. No refresh timer runs in this screen.
                Text(
                    "On regtest-host.example:\n" +
                        "  cd ~/projects/demo/wallet/regtest\n" +
                        "  make mine N=1\n\n" +
                        "Wallet auto-refreshes every 20s while pending.",
                    fontFamily = geistMono, fontSize = 11.sp,
                    color = WalletColors.textMute,
                    lineHeight = 16.sp,
                )
            }
            Spacer(Modifier.height(WalletSpace.md))
        }

        // Details grid
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
                .padding(WalletSpace.lg),
            verticalArrangement = Arrangement.spacedBy(WalletSpace.md),
        ) {
            // The height is masked to its low 32 bits, so the printed block number is never
            // negative. The !! holds because this branch runs only when confirmed is true.
            DetailItem("STATUS",
                if (confirmed) "Confirmed in block ${tx.confirmationTime!!.height.toLong() and 0xFFFFFFFFL}"
                else "Unconfirmed (mempool)",
            )
            // The block timestamp is in seconds and Date expects milliseconds, hence the
            // multiplication by 1000. The row is omitted for unconfirmed transactions.
            tx.confirmationTime?.let { bt ->
                val ts = Date(bt.timestamp.toLong() * 1000L)
                DetailItem("BLOCK TIME",
                    SimpleDateFormat("dd MMM yyyy · HH:mm:ss", Locale.UK).format(ts),
                )
            }
            // When the fee is unknown (null), the whole fee row is skipped. A fee of 1,410 sat
            // prints as 0.00001410.
            tx.fee?.let { f ->
                val feeBtc = f.toLong() / 100_000_000.0
                // The bound reference multiplies feeBtc by the ticker price. At 50,000 GBP per
                // BTC, 0.00001410 BTC becomes 0.705, which is formatted as "£0.71".
                val feeGbp = gbpPerBtc?.let(feeBtc::times)
                val feeFmt = feeGbp?.let { gbpFmt.format(it) }
                DetailItem("NETWORK FEE",
                    "%.8f %s%s".format(feeBtc, if (isGcc) "GCC" else "BTC",
                        feeFmt?.let { "  (≈ $it)" } ?: ""),
                )
            }
            // These two rows show the raw sent and received totals, not the net. With sent 150,000
            // and received 50,000 they read 0.00150000 and 0.00050000, while the header shows the
            // 0.00100000 difference.
            DetailItem("SENT BY WALLET", "%.8f %s".format(tx.sent.toLong() / 100_000_000.0, if (isGcc) "GCC" else "BTC"))
            DetailItem("RECEIVED",       "%.8f %s".format(tx.received.toLong() / 100_000_000.0, if (isGcc) "GCC" else "BTC"))
        }

        Spacer(Modifier.height(WalletSpace.md))

        // Tx id — copy to clipboard. Whole card is tappable, not just the
        // tiny "tap to copy" string. Auto-clears in 60s.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
                .clickable {
                    // The whole card is the click target. The full txid is copied, not the
                    // shortened form.
                    Clipboard.copy(ctx, tx.txid)
                    copied = true
                }
                .padding(WalletSpace.lg),
        ) {
            Text(
                "TRANSACTION ID",
                fontFamily = geistMono,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.14.em,
                color = WalletColors.textFaint,
            )
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                tx.txid,
                fontFamily = geistMono, fontSize = 12.sp,
                color = WalletColors.text, lineHeight = 17.sp,
            )
            Spacer(Modifier.height(WalletSpace.sm))
            // Switches to the green confirmation text after the first copy and stays there,
            // because copied is never reset.
            Text(
                if (copied) "✓ Copied to clipboard (auto-clears in 60s)" else "Tap to copy",
                fontFamily = geistMono, fontSize = 11.sp,
                color = if (copied) WalletColors.pos else WalletColors.textMute,
            )
        }

        // The network is read here so it can key the remember below. A network switch then
        // recomputes the URL.
        val net = NetworkConfig.current.net
        // No explorer link for REGTEST or GCC_PREVIEW.
        val explorerUrl = remember(tx.txid, net) {
            // The when has no else branch, so adding a Net value will not compile until it is
            // handled here. REGTEST and GCC_PREVIEW map to null, which hides the button.
            when (NetworkConfig.current.net) {
                NetworkConfig.Net.MAINNET -> "https://blockstream.info/tx/${tx.txid}"
                NetworkConfig.Net.TESTNET -> "https://blockstream.info/testnet/tx/${tx.txid}"
                NetworkConfig.Net.REGTEST,
                NetworkConfig.Net.GCC_PREVIEW -> null
            }
        }
        if (explorerUrl != null) {
            Spacer(Modifier.height(WalletSpace.md))
            Btn(
                label = "View on blockstream.info",
                onClick = {
                    runCatching {
                        // runCatching drops any exception from starting the activity, such as no
                        // app handling the link, so a failed tap simply does nothing.
                        ctx.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(explorerUrl),
                            )
                        )
                    }
                },
                variant = BtnVariant.Outline,
                size = BtnSize.Md,
                fullWidth = true,
            )
        }

        // Fee bump offer — only for pending txs where the wallet sent more
        // than it received, and only until a replacement has been made.
        val isOutgoing = tx.sent > tx.received
        // Three conditions must all hold: the tx is unconfirmed, the wallet sent more than it
        // received (150,000 vs 50,000 qualifies), and no replacement has been made yet on this
        // screen.
        if (!confirmed && isOutgoing && bumpedTxid == null) {
            Spacer(Modifier.height(WalletSpace.md))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                    .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
                    .padding(WalletSpace.lg),
            ) {
                Text(
                    "⚡ TAKING TOO LONG?",
                    fontFamily = geistMono,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.14.em,
                    color = WalletColors.accent,
                )
                Spacer(Modifier.height(WalletSpace.sm))
                Text(
                    "Bump the fee and broadcast a replacement transaction. " +
                        "The recipient still gets the same amount — you just pay a bit more in fees.",
                    fontFamily = geist, fontSize = 13.sp,
                    color = WalletColors.textMute, lineHeight = 18.sp,
                )
                Spacer(Modifier.height(WalletSpace.md))
                // This button only opens the dialog. The actual bump happens on Confirm.
                Btn(
                    label = "Bump fee",
                    onClick = { showBumpSheet = true },
                    variant = BtnVariant.Primary,
                    size = BtnSize.Md,
                    fullWidth = true,
                )
            }
        }

        // If bumped, surface a banner pointing to the new txid.
        bumpedTxid?.let { newId ->
            Spacer(Modifier.height(WalletSpace.md))
            // Shows the first eight characters of the replacement txid, followed by an ellipsis.
            Chip("BUMPED → ${newId.take(8)}…", tone = ChipTone.Warn)
        }

        Spacer(Modifier.height(WalletSpace.xl))
        // Done uses the same onBack callback as the app bar.
        Btn("Done", onBack, variant = BtnVariant.Primary, size = BtnSize.Md, fullWidth = true)
    }

    // Bump-fee sheet. Uses FeeTier to pick the replacement rate.
    if (showBumpSheet) {
        // tx is non-null here because of the early return above. A null fee is shown as 0 sat.
        val origFee = tx!!.fee?.toLong() ?: 0L
        // Tapping outside the dialog or pressing back is ignored while a bump is running, so the
        // progress and any error stay visible.
        AlertDialog(
            onDismissRequest = { if (!bumping) { showBumpSheet = false; bumpError = null } },
            containerColor = WalletColors.surface,
            titleContentColor = WalletColors.text,
            textContentColor = WalletColors.textMid,
            title = { Text("Bump fee") },
            text = {
                Column {
                    Text(
                        "CURRENT FEE",
                        fontFamily = geistMono,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.14.em,
                        color = WalletColors.textFaint,
                        fontSize = 10.sp,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "$origFee sat",
                        fontFamily = geistMono, fontSize = 14.sp,
                        color = WalletColors.text,
                    )
                    Spacer(Modifier.height(WalletSpace.md))
                    Text(
                        "NEW FEE",
                        fontFamily = geistMono,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.14.em,
                        color = WalletColors.textFaint,
                        fontSize = 10.sp,
                    )
                    Spacer(Modifier.height(WalletSpace.xs))
                    Column(verticalArrangement = Arrangement.spacedBy(WalletSpace.xs)) {
                        // One row per FeeTier entry, in declaration order. Selecting a row only
                        // updates bumpFeeTier, and the value is read when Confirm is pressed.
                        for (tier in FeeTier.entries) {
                            BumpFeeRow(
                                tier = tier,
                                selected = tier == bumpFeeTier,
                                onSelect = { bumpFeeTier = it },
                            )
                        }
                    }
                    Spacer(Modifier.height(WalletSpace.md))
                    Text(
                        "Your wallet builds a replacement tx with a higher fee. " +
                            "The recipient address + amount stay the same.",
                        fontFamily = geist, fontSize = 12.sp,
                        color = WalletColors.textMute, lineHeight = 17.sp,
                    )
                    // Any error appears inside the dialog, which stays open so the user can pick
                    // another tier and retry.
                    bumpError?.let { e ->
                        Spacer(Modifier.height(WalletSpace.sm))
                        Text(e, fontFamily = geist, fontSize = 12.sp,
                            color = WalletColors.neg)
                    }
                    if (bumping) {
                        Spacer(Modifier.height(WalletSpace.sm))
                        Text(
                            "Building + broadcasting replacement…",
                            fontFamily = geistMono, fontSize = 11.sp,
                            color = WalletColors.textMute,
                        )
                    }
                }
            },
            confirmButton = {
                Btn(
                    label = "Confirm replacement",
                    onClick = {
                        if (bumping) return@Btn
                        bumping = true
                        bumpError = null
                        scope.launch {
                            // The bump uses the screen's txid argument and the selected tier's
                            // rate. On success the replacement id is stored and the sheet closes.
                            // On failure the sheet stays open with the message. In both cases
                            // finally clears bumping, so the buttons work again.
                            try {
                                val newTxid = BdkWallet.bumpFee(
                                    txid, bumpFeeTier.satPerVb,
                                )
                                bumpedTxid = newTxid
                                showBumpSheet = false
                            } catch (t: Throwable) {
                                // An exception without a message falls back to the generic "Bump
                                // failed" text.
                                bumpError = t.message ?: "Bump failed"
                            } finally {
                                bumping = false
                            }
                        }
                    },
                    variant = BtnVariant.Primary,
                    enabled = !bumping,
                )
            },
            dismissButton = {
                Btn(
                    label = "Cancel",
                    onClick = { if (!bumping) { showBumpSheet = false; bumpError = null } },
                    variant = BtnVariant.Ghost,
                    size = BtnSize.Sm,
                )
            },
        )
    }
}

/**
 * A radio-style row for one fee tier. When selected, the accent border and tint show and the outer
 * circle gets a filled inner dot. Tapping anywhere on the row reports the tier through onSelect.
 */
@Composable
private fun BumpFeeRow(
    tier: FeeTier,
    selected: Boolean,
    onSelect: (FeeTier) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (selected) WalletColors.accent.copy(alpha = 0.08f) else WalletColors.bg,
                shape = RoundedCornerShape(WalletRadius.md),
            )
            .border(
                1.dp,
                if (selected) WalletColors.accent else WalletColors.border,
                RoundedCornerShape(WalletRadius.md),
            )
            .clickable { onSelect(tier) }
            .padding(horizontal = WalletSpace.md, vertical = WalletSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 16 dp ring that draws the 7 dp inner dot only when selected.
        Box(
            modifier = Modifier
                .size(16.dp)
                .background(
                    color = if (selected) WalletColors.accent.copy(alpha = 0.18f) else Color.Transparent,
                    shape = CircleShape,
                )
                .border(
                    width = 1.5.dp,
                    color = if (selected) WalletColors.accent else WalletColors.borderHi,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(Modifier.size(7.dp).background(WalletColors.accent, CircleShape))
            }
        }
        Spacer(Modifier.size(WalletSpace.sm))
        // weight(1f) lets the text column take the remaining width after the radio circle and
        // spacer.
        Column(Modifier.weight(1f)) {
            Text(
                tier.label,
                fontFamily = geist, fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = WalletColors.text,
            )
            // "%.0f" prints the rate with no decimals, so a tier of 12.6 sat/vB would show as "13
            // sat/vB", followed by the tier's ETA label.
            Text(
                "%.0f sat/vB · %s".format(tier.satPerVb, tier.etaLabel),
                fontFamily = geistMono, fontSize = 10.sp,
                color = WalletColors.textMute,
            )
        }
    }
}

/**
 * Draws a small monospaced key above its value. The details card uses it for status, block time,
 * fee, and the sent and received totals.
 */
@Composable
private fun DetailItem(key: String, value: String) {
    Column {
        Text(
            key,
            fontFamily = geistMono,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.14.em,
            color = WalletColors.textFaint,
            fontSize = 10.sp,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            value,
            fontFamily = geistMono, fontSize = 13.sp,
            color = WalletColors.text, lineHeight = 18.sp,
        )
    }
}
