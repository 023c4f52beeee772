/*
 * Shows the last step of a send. It reads the recipient, amount and fee rate from SendDraft and
 * moves through a Confirm, Broadcasting, Success or Error phase held in remembered state.
 * SendReviewScreen owns that state. ReviewBody and DetailRow draw the amounts, ConfirmRow starts a
 * coroutine that calls broadcastTransaction, and that call reports back through setter lambdas
 * that change the phase, txid and error text. SuccessBody keeps syncing BdkWallet until the
 * transaction shows a confirmation time. ErrorBody offers a way back to Confirm or to editing, and
 * the success screen's Back to Home action clears SendDraft before it navigates.
 */
package com.solbevan.wallet.screens.send

import android.content.Context
import android.content.Intent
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.Clipboard
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.data.PriceTicker
import com.solbevan.wallet.data.SendDraft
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
import java.util.Locale

/**
 * Entry point for the review step. The three callbacks only handle navigation; the send itself
 * comes from SendDraft, not from parameters.
 */
@Composable
fun SendReviewScreen(
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onDone: () -> Unit,
) {
    // The Context is captured here so the coroutine launched below and the copy action can use it
    // outside composition.
    val ctx = LocalContext.current
    // The scope belongs to this composition, so a broadcast launched in it is cancelled if the
    // screen leaves composition partway through.
    val scope = rememberCoroutineScope()
    // The draft is read again on each recomposition. The null check below smart-casts address and
    // amountSats, so every lambda built after the guard captures them as non-null.
    val address = SendDraft.recipientAddress
    val amountSats = SendDraft.amountSats
    val feeRate = SendDraft.feeRateSatPerVb

    // The phase picks both the app bar text and the body to draw. It starts at Confirm on every
    // fresh entry, even if a txid from an earlier send is still in the draft.
    var phase by remember { mutableStateOf(Phase.Confirm) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Seeded from SendDraft.lastTxid, so a txid stored earlier is shown. broadcastTransaction can
    // replace it through setTxid.
    var txidString by remember { mutableStateOf(SendDraft.lastTxid) }
    // Once the txid is copied this stays true while the screen is composed, so the card keeps
    // saying it was copied.
    var copied by remember { mutableStateOf(false) }

    // Without both a recipient and an amount there is nothing to review. Only an app bar and a
    // hint are drawn, and the function returns before the review column is built.
    if (address == null || amountSats == null) {
        // No draft — show a guard.
        Column(
            Modifier.fillMaxSize().background(WalletColors.bg).padding(WalletSpace.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            WalletAppBar(
                title = "Send", onBack = onBack, onClose = onCancel,
            )
            Text(
                "Missing send details. Tap back and re-enter.",
                color = WalletColors.textMute, fontSize = 14.sp, fontFamily = geist,
            )
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Confirm and Broadcasting share the "Review" title. The step subtitle appears only in
        // Confirm. While broadcasting, onClose gets null instead of onCancel, so cancel is not
        // passed on while the send is in flight.
        WalletAppBar(
            title = when (phase) {
                Phase.Confirm, Phase.Broadcasting -> "Review"
                Phase.Success -> "Sent"
                Phase.Error -> "Send failed"
            },
            subtitle = if (phase == Phase.Confirm) "Step 2 of 2" else null,
            showSteps = phase == Phase.Confirm,
            onBack = onBack,
            onClose = if (phase == Phase.Broadcasting) null else onCancel,
        )
        Spacer(Modifier.height(WalletSpace.md))

        // Confirm and Broadcasting draw the same summary and differ only in the row beneath it.
        // Success and Error each replace the whole body.
        when (phase) {
            Phase.Confirm, Phase.Broadcasting -> {
                ReviewBody(address, amountSats, feeRate)

                Spacer(Modifier.height(WalletSpace.xl))

                if (phase == Phase.Broadcasting) {
                    BroadcastingRow()
                } else {
                    // Tapping Send now sets Broadcasting before the launch. The next recomposition
                    // then swaps ConfirmRow for BroadcastingRow, so the button cannot start a
                    // second send. errorMsg is cleared so a reason from an earlier attempt cannot
                    // show.
                    ConfirmRow(
                        onSend = {
                            phase = Phase.Broadcasting
                            errorMsg = null
                            scope.launch {
                                // Results come back only through these three setters, which write
                                // into this screen's state. Which phase follows Broadcasting is
                                // decided entirely inside broadcastTransaction.
                                broadcastTransaction(
                                    address = address,
                                    amountSats = amountSats,
                                    feeRate = feeRate,
                                    ctx = ctx,
                                    setTxid = { txidString = it },
                                    setPhase = { phase = it },
                                    setError = { errorMsg = it },
                                )
                            }
                        },
                        onCancel = onCancel,
                    )
                }
            }

            // If no txid was ever set, the card shows (unknown) and a copy puts an empty string on
            // the clipboard. Done clears the draft before navigating, so a later visit finds no
            // draft and shows the guard.
            Phase.Success -> SuccessBody(
                txid = txidString ?: "(unknown)",
                copied = copied,
                onCopy = {
                    copyToClipboard(ctx, txidString ?: "")
                    copied = true
                },
                onDone = {
                    SendDraft.clear()
                    onDone()
                },
            )

            // Try again goes back to Confirm with the same draft values, and a fresh tap of Send
            // now clears the old reason. Edit details reuses onBack so the values can be changed.
            Phase.Error -> ErrorBody(
                message = errorMsg ?: "Send failed for an unknown reason.",
                onTryAgain = { phase = Phase.Confirm },
                onEdit = onBack,
            )
        }
    }
}

/**
 * Derives every shown figure from the sat amount, the fee rate and an optional GBP price. Example:
 * 150,000 sats at 2 sat/vB and 40,000 GBP per BTC shows 0.00150000, a fee of 0.00000280 (about
 * £0.11) and a total of 0.00150280 (about £60.11).
 */
@Composable
private fun ReviewBody(address: String, amountSats: ULong, feeRate: Float) {
    // Divides by the 100,000,000 sats in one coin, so 150,000 sats becomes 0.0015.
    val amountBtc = amountSats.toDouble() / 100_000_000.0
    // On the preview chain only the unit label and colour change. The arithmetic is the same as on
    // other networks.
    val isGccPreview = NetworkConfig.current.net == NetworkConfig.Net.GCC_PREVIEW
    val amountLabel = if (isGccPreview) "GCC" else "BTC"
    // Preview chain has a synthetic unit with no market value — suppress all
    // fiat lines on this screen so we never fabricate a GBP equivalent.
    val gbp = if (isGccPreview) null else PriceTicker.gbpPerBtc
    // Uses UK currency formatting, so GBP values print with a pound sign and two decimals.
    val gbpFmt = NumberFormat.getCurrencyInstance(Locale.UK)
    // Stays null when there is no price, and every fiat string built from it is then null too.
    val valueGbp = gbp?.let { amountBtc * it }
    val valueStr = valueGbp?.let { gbpFmt.format(it) }

    // A fixed 140 vbyte size times the sat/vB rate, cut down to whole sats before conversion. At 2
    // sat/vB that is 280 sats, or 0.0000028. This is an estimate and is not read from a built
    // transaction.
    val feeBytesEstimate = 140
    val feeBtcEstimate = (feeBytesEstimate * feeRate).toLong() / 100_000_000.0
    val feeGbp = gbp?.let { it * feeBtcEstimate }
    val feeStr = feeGbp?.let { gbpFmt.format(it) }
    // The total is the amount plus the estimated fee, for example 0.0015 + 0.0000028 = 0.0015028.
    // Its fiat value uses the same price as the other lines.
    val totalBtc = amountBtc + feeBtcEstimate
    val totalGbp = gbp?.let { it * totalBtc }
    val totalStr = totalGbp?.let { gbpFmt.format(it) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WalletColors.surface, RoundedCornerShape(WalletRadius.xl))
            .border(1.dp, WalletColors.borderHi, RoundedCornerShape(WalletRadius.xl))
            .padding(WalletSpace.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "YOU'RE SENDING",
            color = WalletColors.textFaint, fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
            fontFamily = geistMono, letterSpacing = 0.14.em,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        // The row aligns to the bottom, and the 4dp bottom padding on the unit label lifts it so
        // it sits level with the large amount digits.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "%.8f".format(amountBtc),
                color = WalletColors.text, fontSize = 32.sp, fontWeight = FontWeight.Medium,
                fontFamily = geistMono,
            )
            Spacer(Modifier.padding(start = 6.dp))
            Text(
                amountLabel,
                color = if (isGccPreview) WalletColors.gold else WalletColors.textMute,
                fontSize = 14.sp,
                fontFamily = geistMono,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        // There are three outcomes: a fiat line when a price exists, a preview notice on the
        // preview chain, or nothing when a real network has no price yet.
        if (valueStr != null) {
            Spacer(Modifier.height(4.dp))
            Text("≈ $valueStr", color = WalletColors.textMute, fontSize = 13.sp, fontFamily = geistMono)
        } else if (isGccPreview) {
            Spacer(Modifier.height(4.dp))
            Text(
                "preview · no market value",
                color = WalletColors.gold.copy(alpha = 0.75f),
                fontSize = 13.sp,
                fontFamily = geistMono,
            )
        }

        Spacer(Modifier.height(WalletSpace.md))
        // The full address goes in a monospace row with no truncation, so it wraps over as many
        // lines as it needs.
        DetailRow(label = "To", value = address, mono = true)

        Spacer(Modifier.height(WalletSpace.sm))
        // The leading "~" marks the fee as an estimate. The fiat part is added only when feeStr
        // exists, and the rate is printed with no decimals, so a whole rate such as 2 shows as "2
        // sat/vB".
        DetailRow(
            label = "Network fee",
            value = "~%.8f $amountLabel${feeStr?.let { "  (≈ $it)" } ?: ""} · %.0f sat/vB".format(feeBtcEstimate, feeRate),
            mono = true,
        )

        Spacer(Modifier.height(WalletSpace.sm))
        // The total is the only emphasised row, which gives it brighter, larger and medium-weight
        // text.
        DetailRow(
            label = "Total",
            value = "%.8f $amountLabel${totalStr?.let { "  (≈ $it)" } ?: ""}".format(totalBtc),
            mono = true,
            emphasised = true,
        )
    }
}

/**
 * Draws an uppercase caption over a value. mono switches the value font, and emphasised raises its
 * colour, size and weight together.
 */
@Composable
private fun DetailRow(label: String, value: String, mono: Boolean, emphasised: Boolean = false) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        Text(
            label.uppercase(),
            color = WalletColors.textFaint, fontSize = 10.sp, fontWeight = FontWeight.Medium,
            fontFamily = geistMono, letterSpacing = 0.14.em,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            value,
            color = if (emphasised) WalletColors.text else WalletColors.textMid,
            fontSize = if (emphasised) 14.sp else 13.sp,
            fontWeight = if (emphasised) FontWeight.Medium else FontWeight.Normal,
            fontFamily = if (mono) geistMono else geist,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Each button gets weight 1, so the two split the row width equally with a small gap between them.
 */
@Composable
private fun ConfirmRow(onSend: () -> Unit, onCancel: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Btn(
            "Cancel", onCancel,
            modifier = Modifier.weight(1f),
            variant = BtnVariant.Ghost, size = BtnSize.Md,
        )
        Btn(
            "Send now", onSend,
            modifier = Modifier.weight(1f),
            variant = BtnVariant.Primary, size = BtnSize.Md,
        )
    }
}

/**
 * Has no buttons, so nothing on the screen can cancel or repeat the send while this row is shown.
 */
@Composable
private fun BroadcastingRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = WalletColors.accent,
            strokeWidth = 2.dp,
        )
        Text(
            "Sending to the network…",
            color = WalletColors.textMute, fontSize = 14.sp, fontFamily = geist,
        )
    }
}

/**
 * Looks up the sent transaction in BdkWallet by txid to choose between Broadcast and Confirmed. A
 * transaction not found yet counts as unconfirmed.
 */
@Composable
private fun SuccessBody(txid: String, copied: Boolean, onCopy: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // The match is by exact txid string. If the wallet has not yet listed the transaction,
    // txDetails is null.
    val txDetails = BdkWallet.transactions.firstOrNull { it.txid == txid }
    val isConfirmed = txDetails?.confirmationTime != null

    // Auto-refresh while pending. Polls every 20s so the user sees the
    // PENDING → CONFIRMED transition without having to navigate Home and back.
    // Stops once we see confirmed OR after the user navigates away.
    LaunchedEffect(isConfirmed) {
        // The effect is keyed on isConfirmed. If the transaction is already confirmed when the
        // effect starts, no polling loop runs at all.
        if (isConfirmed) return@LaunchedEffect
        // Each pass checks the wallet first, then waits 20,000 ms, then syncs. A failed sync is
        // swallowed by runCatching so polling goes on. The loop ends only when a confirmation time
        // appears or when the effect is cancelled, either because SuccessBody leaves composition
        // or because the key changes.
        while (true) {
            val current = BdkWallet.transactions.firstOrNull { it.txid == txid }
            if (current?.confirmationTime != null) break
            kotlinx.coroutines.delay(20_000)
            runCatching { BdkWallet.sync() }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(WalletSpace.xl))
        Text(
            "✓",
            color = WalletColors.pos,
            fontSize = 64.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = geist,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        Text(
            if (isConfirmed) "Confirmed." else "Broadcast.",
            color = WalletColors.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = geist,
        )
        Spacer(Modifier.height(WalletSpace.xs))
        if (isConfirmed) {
            // Keeps only the low 32 bits of the height as a non-negative Long, so a value stored
            // as a signed 32-bit number prints unsigned. A missing height shows as "?".
            val h = txDetails?.confirmationTime?.height?.toLong()?.and(0xFFFFFFFFL)
            Chip(
                "CONFIRMED · BLOCK ${h ?: "?"}",
                tone = ChipTone.Pos,
            )
        } else {
            // The pending chip always reads 0/1, because this screen does not track confirmation
            // counts.
            Chip(
                "WAITING FOR CONFIRMATION · 0/1",
                tone = ChipTone.Warn,
            )
        }

        Spacer(Modifier.height(WalletSpace.xl))
        // The whole card is clickable, so tapping anywhere on it runs onCopy.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
                .clickable(onClick = onCopy)
                .padding(WalletSpace.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "TRANSACTION ID",
                color = WalletColors.textFaint, fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
                fontFamily = geistMono, letterSpacing = 0.14.em,
            )
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                txid,
                color = WalletColors.text,
                fontSize = 12.sp,
                fontFamily = geistMono,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                if (copied) "✓ Copied to clipboard" else "Tap to copy",
                color = if (copied) WalletColors.pos else WalletColors.textMute,
                fontSize = 11.sp,
                fontFamily = geistMono,
            )
        }

        Spacer(Modifier.height(WalletSpace.md))
        // Share the txid via the system share sheet.
        Btn(
            label = "Share txid",
            onClick = {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    // Builds a plain-text ACTION_SEND wrapped in a system chooser. runCatching
                    // absorbs a failure to start the activity, and the trailing Unit makes the
                    // lambda return Unit instead of a Result.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "Bitcoin tx")
                    putExtra(Intent.EXTRA_TEXT, "Bitcoin transaction:\n$txid")
                }
                runCatching { ctx.startActivity(Intent.createChooser(sendIntent, "Share txid")) }
                Unit
            },
            variant = BtnVariant.Outline, size = BtnSize.Md, fullWidth = true,
        )

        // This reminder panel and the explainer after it are static text and do not depend on the
        // transaction state.
        Spacer(Modifier.height(WalletSpace.md))
        // Regtest reminder on how to get the transaction confirmed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.warn.copy(alpha = 0.08f), RoundedCornerShape(WalletRadius.md))
                .border(1.dp, WalletColors.warn.copy(alpha = 0.40f), RoundedCornerShape(WalletRadius.md))
                .padding(WalletSpace.md),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "REGTEST: MINE A BLOCK TO CONFIRM",
                color = WalletColors.warn,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = geistMono,
                letterSpacing = 0.14.em,
            )
            Spacer(Modifier.height(WalletSpace.xs))
            // The 20s refresh this text mentions matches the delay in the polling loop above.
            Text(
                "On regtest-node.example, run:\n" +
                    "  cd ~/projects/getcrypto/wallet/regtest\n" +
                    "  make mine N=1\n\n" +
                    "Both phones auto-refresh every 20s while pending. On real Bitcoin networks, " +
                    "blocks just arrive — you don't mine them yourself.",
                color = WalletColors.textMute,
                fontSize = 11.sp,
                fontFamily = geistMono,
                lineHeight = 16.sp,
            )
        }

        Spacer(Modifier.height(WalletSpace.md))
        // What just happened — explains the UTXO change mechanic in plain language.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.md))
                .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.md))
                .padding(WalletSpace.md),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "WHAT JUST HAPPENED",
                color = WalletColors.textFaint, fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
                fontFamily = geistMono, letterSpacing = 0.14.em,
            )
            Spacer(Modifier.height(WalletSpace.xs))
            // Explains why the balance can drop by more than the amount sent: the change output
            // counts as pending until confirmation.
            Text(
                "Bitcoin doesn't make change inline. The wallet spent a UTXO bigger than your " +
                "send amount, paid the recipient, and sent the difference back to itself as a " +
                "NEW output. That's why your balance might look like it dropped by more than " +
                "what you sent — the rest is a 'pending incoming' chip on Home until the block " +
                "confirms.",
                color = WalletColors.textMute, fontSize = 12.sp, fontFamily = geist, lineHeight = 17.sp,
            )
        }

        Spacer(Modifier.height(WalletSpace.xl))
        // Calls the callback that clears SendDraft and then leaves the screen.
        Btn(
            label = "Back to Home", onClick = onDone,
            variant = BtnVariant.Primary, size = BtnSize.Md, fullWidth = true,
        )
    }
}

/**
 * Shows the failure reason passed in from SendReviewScreen. Its buttons either go back to Confirm,
 * copy the reason, or return to editing.
 */
@Composable
private fun ErrorBody(message: String, onTryAgain: () -> Unit, onEdit: () -> Unit) {
    val ctx = LocalContext.current
    // This copied flag is separate from the screen-level one. It starts false each time the error
    // view enters composition, so a second failure shows the plain copy label again.
    var copied by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(WalletSpace.xl))
        Text(
            "✕",
            color = WalletColors.neg,
            fontSize = 64.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = geist,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        Text(
            "Send failed",
            color = WalletColors.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = geist,
        )
        Spacer(Modifier.height(WalletSpace.xs))
        // Fixed wording, shown whatever the message says.
        Text(
            "The network rejected this transaction. Your wallet hasn't sent anything — your balance is unchanged.",
            color = WalletColors.textMute,
            fontSize = 13.sp,
            fontFamily = geist,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(WalletSpace.lg))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.neg.copy(alpha = 0.06f), RoundedCornerShape(WalletRadius.lg))
                .border(1.dp, WalletColors.neg.copy(alpha = 0.35f), RoundedCornerShape(WalletRadius.lg))
                .padding(WalletSpace.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "REASON",
                color = WalletColors.neg, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = geistMono, letterSpacing = 0.14.em,
            )
            Spacer(Modifier.height(WalletSpace.xs))
            // The reason is shown exactly as received, in monospace so long or technical messages
            // stay readable.
            Text(
                message,
                color = WalletColors.warn,
                fontSize = 12.sp,
                fontFamily = geistMono,
                lineHeight = 17.sp,
            )
        }

        Spacer(Modifier.height(WalletSpace.md))
        // What-to-try hints for a retry.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
                .padding(WalletSpace.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "WHAT TO TRY",
                color = WalletColors.textFaint, fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
                fontFamily = geistMono, letterSpacing = 0.14.em,
            )
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                "• Pick a higher fee and retry\n" +
                    "• Wait 10 min and retry (your mempool may be congested)\n" +
                    "• Copy error details for support",
                color = WalletColors.textMute,
                fontSize = 13.sp,
                fontFamily = geist,
                lineHeight = 19.sp,
            )
        }

        Spacer(Modifier.height(WalletSpace.xl))
        Btn(
            label = "Try again", onClick = onTryAgain,
            variant = BtnVariant.Primary, size = BtnSize.Md, fullWidth = true,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        // The copied text starts with a header line and then the full reason, so it can be pasted
        // as it is.
        Btn(
            label = if (copied) "✓ Error details copied" else "Copy error details",
            onClick = {
                Clipboard.copy(
                    ctx,
                    "SolbeVan send error:\n$message",
                )
                copied = true
            },
            variant = BtnVariant.Ghost, size = BtnSize.Md, fullWidth = true,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        Btn(
            label = "Edit details", onClick = onEdit,
            variant = BtnVariant.Ghost, size = BtnSize.Md, fullWidth = true,
        )
    }
}

/**
 * Passes the context and text straight to Clipboard.copy. Callers may pass an empty string when no
 * txid is known.
 */
private fun copyToClipboard(ctx: Context, text: String) {
    // Thin wrapper around Clipboard.copy with its default options.
    Clipboard.copy(ctx, text)
}
