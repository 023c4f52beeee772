/*
 * Builds the first step of a send as a Compose form: a recipient field with live validation, a
 * coin amount converted to integer base units, and a fee tier choice. Recipient, amount and tier
 * live in remembered state that is seeded from SendDraft and written back only when Review is
 * tapped, just before onReview is called. A QR result left in QrScanResult is read inside a
 * LaunchedEffect, acknowledged, and parsed into the address and amount fields. Values derived from
 * the inputs (address check, saved and own-address flags, base-unit amount, overspend) are
 * recomputed through remember keys and decide whether Review is enabled. AddressBook entries feed
 * a shortcut chip row and a save dialog drawn over the form.
 */
package com.solbevan.wallet.screens.send

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.em
import com.solbevan.wallet.data.AddressBook
import com.solbevan.wallet.data.AddressCheck
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.FeeTier
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.data.OneTimeFlags
import com.solbevan.wallet.data.PriceTicker
import com.solbevan.wallet.data.QrScanResult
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
import java.text.NumberFormat
import java.util.Locale

/**
 * Send → Step 1. Enter recipient address + amount, pick a fee tier.
 *
 * Seeds recipient, amount and fee tier from [SendDraft] and writes them
 * back to it on Review.
 */
@Composable
fun SendScreen(
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onScanQr: () -> Unit,
    onReview: () -> Unit,
    onSwitchNetwork: () -> Unit,
) {
    // Captured during composition because the click lambdas below (paste, saved chips, save
    // dialog, tip flag) are not composable and cannot read LocalContext themselves.
    val ctx = LocalContext.current
    // remember seeds from SendDraft only on first composition, so later draft changes reach this
    // field only after the screen leaves composition and returns; a null recipient starts the
    // field blank.
    var address by remember { mutableStateOf(SendDraft.recipientAddress ?: "") }

    // Amount is entered in whole coins. SendDraft.amountSats stays in
    // integer base units (1e8 per coin); we just convert at the input
    // boundary.
    val networkUsesGcc = NetworkConfig.current.net == NetworkConfig.Net.GCC_PREVIEW
    // Uses the same network test as the unit colour and fiat row, and appears in the AMOUNT
    // header, beside the input and in both balance lines.
    val unitLabel = if (networkUsesGcc) "" else ""
    // Divides the optional base-unit count by 100_000_000 to get coins, then formats it and strips
    // trailing '0' characters; a null count means no amount yet, so the field starts empty.
    fun satsToDisplay(sats: ULong?): String =
        if (sats == null) "" else "".format(sats.toDouble() / 100_000_000.0).trimEnd('0').trimEnd(*charArrayOf())
    // Holds the text exactly as typed; amountSats below is the parsed form, and only that is
    // written to the draft.
    var amountText by remember {
        mutableStateOf(satsToDisplay(SendDraft.amountSats))
    }
    // Picks the tier whose satPerVb equals the draft's rate; when no tier matches, for example a
    // rate no tier uses, it falls back to Normal.
    var selectedTier by remember {
        mutableStateOf(FeeTier.entries.firstOrNull { it.satPerVb == SendDraft.feeRateSatPerVb } ?: FeeTier.Normal)
    }
    // "Save to book" dialog state.
    var showSaveDialog by remember { mutableStateOf(false) }
    // Cleared each time the Save to book button opens the dialog, so an earlier label never
    // carries over.
    var saveLabel by remember { mutableStateOf("") }

    // Pre-fill recipient + amount when a `bitcoin:` QR was scanned.
    val scanResult = QrScanResult.result
    // Reading QrScanResult.result during composition and keying the effect on it restarts the
    // effect each time a different scan result appears.
    LaunchedEffect(scanResult) {
        // Reads the current value rather than the captured key; when nothing is present the effect
        // returns without touching either field.
        val raw = QrScanResult.result ?: return@LaunchedEffect
        // Acknowledged before any parsing, so it happens for bitcoin: URIs and raw addresses
        // alike.
        QrScanResult.acknowledged()
        val trimmed = raw.trim()
        // Scheme match ignores case. Example: "BITCOIN:abc?amount=0.5" gives body "abc?amount=0.5"
        // and address "abc".
        if (trimmed.startsWith("bitcoin:", ignoreCase = true)) {
            val body = trimmed.substring("bitcoin:".length)
            address = body.substringBefore('?')
            // When the body has no '?', the query is empty and no amount is applied, leaving the
            // previous amount text in place.
            val query = body.substringAfter('?', "")
            // Only pieces that split into exactly two parts become parameters; limit = 2 lets a
            // value contain the separator, and toMap keeps the last value for a duplicate key.
            val params = query.split(*charArrayOf()).mapNotNull {
                val kv = it.split(*charArrayOf(), limit = 2)
                if (kv.size == 2) kv[0] to kv[1] else null
            }.toMap()
            // A missing or non-numeric amount parameter leaves amountText unchanged, although the
            // address has already been replaced.
            params["amount"]?.toDoubleOrNull()?.let {
                amountText = "".format(it).trimEnd('0').trimEnd(*charArrayOf())
            }
        } else {
            // Anything without the scheme is taken whole as an address, with surrounding
            // whitespace removed.
            address = trimmed
        }
    }

    // Recomputed only when the address text changes. Blank input gives null, which means a neutral
    // border, no status chip and Review disabled; the untrimmed text is what gets validated.
    val check = remember(address) {
        if (address.isBlank()) null else BdkWallet.validateAddress(address)
    }
    // Also keyed on AddressBook.entries, so a change to that value recomputes the flag and hides
    // the save button. The lookup trims the address, unlike validation.
    val inSavedBook = remember(address, AddressBook.entries) {
        AddressBook.find(address.trim()) != null
    }
    // BdkWallet.isOwnAddress is consulted only for addresses that passed validation; every other
    // state reads as not own.
    val isOwnAddress = remember(address, check) {
        if (check == AddressCheck.Valid) BdkWallet.isOwnAddress(address) else false
    }
    // Blank, unparsable, zero or negative text gives null. Example: "0.015" times 100_000_000 is
    // 1,500,000; Math.round absorbs floating error such as 1499999.9999 before the ULong
    // conversion.
    val amountSats = remember(amountText) {
        amountText.trim().toDoubleOrNull()?.takeIf { it > 0 }?.let { Math.round(it * 100_000_000).toULong() }
    }
    // Only the confirmed balance counts. While the balance is null it is treated as 0, so any
    // positive amount reads as overspending and Review stays disabled.
    val confirmedSats: Long = BdkWallet.balance?.confirmed?.toLong() ?: 0L
    // Example: confirmed 1,000,000 and amount 1,500,000 sets overspending, turning the amount
    // border red and replacing the Available line with a warning.
    val overspending = amountSats != null && amountSats.toLong() > confirmedSats
    // Review needs a valid address, a positive amount and no overspend; the own-address and fee
    // tier states do not affect it.
    val cta = check == AddressCheck.Valid && amountSats != null && !overspending

    // The whole form scrolls as one column; the save dialog is composed after it, outside the
    // scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
    ) {
        WalletAppBar(
            title = "Send",
            subtitle = "Step 1 of 2",
            onBack = onBack,
        )

        Spacer(Modifier.height(WalletSpace.md))
        // Network pill — shows which chain the send goes to.
        run {
            // Same test as networkUsesGcc; the preview chain gets a gold chip and any other
            // network shows its enum name.
            val isPreview = NetworkConfig.current.net == NetworkConfig.Net.GCC_PREVIEW
            Chip(
                text = if (isPreview) "GCC · PREVIEW"
                else "" + NetworkConfig.current.net.name,
                tone = if (isPreview) ChipTone.Gold else ChipTone.Accent,
            )
        }
        Spacer(Modifier.height(WalletSpace.xl))

        // Address book shortcut row — only renders when there are saved
        // addresses. Tap any chip to drop in the address.
        val saved = AddressBook.entries
        // The SAVED heading, chip row and spacing render only when the book has entries.
        if (saved.isNotEmpty()) {
            FieldLabel("SAVED")
            Spacer(Modifier.height(WalletSpace.xs))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is highlighted only when the field equals the saved address exactly, so
                // typed whitespace breaks the match. Tapping sets the address and passes it to
                // AddressBook.touch.
                saved.forEach { s ->
                    SavedChip(
                        label = s.label,
                        selected = address == s.address,
                        onClick = {
                            address = s.address
                            AddressBook.touch(ctx, s.address)
                        },
                    )
                }
            }
            Spacer(Modifier.height(WalletSpace.lg))
        }

        // Recipient
        FieldLabel("RECIPIENT")
        Spacer(Modifier.height(WalletSpace.xs))
        // Exhaustive over null and the three AddressCheck values; the status chip below follows
        // the same split.
        val recipientBorder = when (check) {
            null -> WalletColors.borderHi
            AddressCheck.Valid -> WalletColors.pos.copy(alpha = 0.5f)
            AddressCheck.WrongNetwork, AddressCheck.Malformed -> WalletColors.neg.copy(alpha = 0.5f)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                .border(1.dp, recipientBorder, RoundedCornerShape(WalletRadius.lg))
                .padding(WalletSpace.md),
        ) {
            // The raw text, whitespace included, stays in state; trimming happens at the book
            // lookup and at Review.
            BasicTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = WalletColors.text,
                    fontSize = 13.sp,
                    fontFamily = geistMono,
                    lineHeight = 18.sp,
                ),
                cursorBrush = SolidColor(WalletColors.accent),
                decorationBox = { inner ->
                    if (address.isEmpty()) {
                        Text("", color = WalletColors.textFaint, fontSize = 13.sp, fontFamily = geistMono)
                    }
                    inner()
                },
            )
            Spacer(Modifier.height(WalletSpace.sm))
            Row(horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                // A null clipboard result keeps the current address instead of clearing it;
                // clipboardText already trims what it returns.
                Btn(
                    label = "Paste",
                    onClick = {
                        address = clipboardText(ctx) ?: address
                    },
                    variant = BtnVariant.Ghost,
                    size = BtnSize.Sm,
                )
                Btn(
                    label = "Scan QR",
                    onClick = onScanQr,
                    variant = BtnVariant.Ghost,
                    size = BtnSize.Sm,
                )
                // Offered only for a valid address not yet in the book. The click also marks the
                // save tip as seen, which hides the tip further down.
                if (check == AddressCheck.Valid && !inSavedBook) {
                    Btn(
                        label = "Save to book",
                        onClick = {
                            saveLabel = ""
                            showSaveDialog = true
                            OneTimeFlags.markSeen(ctx, OneTimeFlags.Flag.SeenSendSaveTipNudge)
                        },
                        variant = BtnVariant.Ghost,
                        size = BtnSize.Sm,
                    )
                }
                when (check) {
                    null -> {}
                    // A valid address shows Saved when it is already in the book, otherwise Valid.
                    AddressCheck.Valid -> Chip(if (inSavedBook) "Saved" else "Valid", tone = ChipTone.Pos)
                    AddressCheck.WrongNetwork -> Chip("Wrong net", tone = ChipTone.Neg)
                    AddressCheck.Malformed -> Chip("Invalid", tone = ChipTone.Neg)
                }
            }
            // Informational only: sending to an own address is allowed and Review stays enabled.
            if (isOwnAddress) {
                Spacer(Modifier.height(WalletSpace.xs))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Chip("Your address", tone = ChipTone.Warn)
                    Text(
                        text = "Sending to yourself — fine for UTXO consolidation.",
                        color = WalletColors.textMute,
                        fontSize = 12.sp,
                        fontFamily = geist,
                    )
                }
            }
            // Explains the mismatch and offers a tappable link to onSwitchNetwork; it shows only
            // for WrongNetwork, never for Malformed.
            if (check == AddressCheck.WrongNetwork) {
                // May return null, in which case the message below omits the address's network and
                // only names the current one.
                val addrNet = detectAddressNetwork(address)
                val current = NetworkConfig.current.net.displayName
                Spacer(Modifier.height(WalletSpace.xs))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    val msg = if (addrNet != null) {
                        "This is a $addrNet address. Use a $current address or"
                    } else {
                        "Use a $current address or"
                    }
                    Text(
                        text = msg,
                        color = WalletColors.textMute,
                        fontSize = 12.sp,
                        fontFamily = geist,
                    )
                    Text(
                        text = "switch network",
                        color = WalletColors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = geist,
                        modifier = Modifier.clickable { onSwitchNetwork() },
                    )
                }
            }
        }

        Spacer(Modifier.height(WalletSpace.lg))

        // Amount
        FieldLabel("AMOUNT ($unitLabel)")
        Spacer(Modifier.height(WalletSpace.xs))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                .border(
                    1.dp,
                    if (overspending) WalletColors.neg.copy(alpha = 0.5f) else WalletColors.borderHi,
                    RoundedCornerShape(WalletRadius.lg),
                )
                .padding(WalletSpace.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The input keeps only digits and dots. When splitting yields more than two parts,
                // the text is rebuilt from the first part, one dot and the remaining parts joined.
                BasicTextField(
                    value = amountText,
                    onValueChange = { v ->
                        val sane = v.filter { it.isDigit() || it == '.' }
                        val parts = sane.split(*charArrayOf())
                        amountText = if (parts.size > 2) parts[0] + "." + parts.drop(1).joinToString("") else sane
                    },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(
                        color = WalletColors.text,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = geistMono,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    cursorBrush = SolidColor(WalletColors.accent),
                    decorationBox = { inner ->
                        if (amountText.isEmpty()) Text("", color = WalletColors.textFaint, fontSize = 26.sp, fontFamily = geistMono)
                        inner()
                    },
                )
                Text(
                    text = unitLabel,
                    color = if (networkUsesGcc) WalletColors.gold else WalletColors.textMute,
                    fontSize = 14.sp,
                    fontFamily = geistMono,
                )
            }
            // Fiat sub-row. The preview network has no market value.
            val gbpPerBtcLocal = PriceTicker.gbpPerBtc
            // No parsed amount counts as 0 for the fiat line, so the price row still shows a value
            // rather than going blank.
            val satsForFiat = amountSats?.toDouble() ?: 0.0
            val btcForFiat = satsForFiat / 100_000_000.0
            // Formatted as UK currency; a null price leaves gbpValue null, which selects the
            // loading text.
            val gbpValue = gbpPerBtcLocal?.let {
                NumberFormat.getCurrencyInstance(Locale.UK).format(btcForFiat * it)
            }
            // The preview check comes first, so a loaded price is never shown on the preview
            // network.
            val rowText = when {
                networkUsesGcc -> "preview · no market value"
                gbpValue != null -> "" + gbpValue
                else -> "(price loading…)"
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = rowText,
                    color = if (networkUsesGcc) WalletColors.gold.copy(alpha = 0.75f) else WalletColors.textMute,
                    fontSize = 12.sp,
                    fontFamily = geistMono,
                    modifier = Modifier.weight(1f),
                )
                // Fills the amount from the confirmed balance minus a fixed 5,000 base units.
                // Example: 1,000,000 gives 995,000, which is 0.00995 coins; a balance under 5,000
                // clamps to 0.
                Btn(
                    label = "Max",
                    onClick = {
                        // Leave a small buffer for fees.
                        val max = (confirmedSats - 5_000L).coerceAtLeast(0L)
                        amountText = "".format(max / 100_000_000.0).trimEnd('0').trimEnd(*charArrayOf())
                    },
                    variant = BtnVariant.Ghost,
                    size = BtnSize.Sm,
                )
            }
            if (overspending) {
                Spacer(Modifier.height(WalletSpace.xs))
                // %.8f shows every base unit. Example: a confirmed balance of 1,000,000 prints as
                // 0.01000000.
                Text("More than your ${"%.8f".format(confirmedSats.toDouble() / 100_000_000.0)} $unitLabel balance.",
                    color = WalletColors.neg, fontSize = 12.sp, fontFamily = geist)
            } else {
                Spacer(Modifier.height(WalletSpace.xs))
                Text("Available: ${"%.8f".format(confirmedSats.toDouble() / 100_000_000.0)} $unitLabel",
                    color = WalletColors.textFaint, fontSize = 11.sp, fontFamily = geistMono)
            }
        }

        Spacer(Modifier.height(WalletSpace.lg))

        // Fee tier
        FieldLabel("NETWORK FEE")
        Spacer(Modifier.height(WalletSpace.xs))
        Column(verticalArrangement = Arrangement.spacedBy(WalletSpace.sm), modifier = Modifier.fillMaxWidth()) {
            // One selectable row per tier, in enum order; selecting only updates local state until
            // Review writes it to the draft.
            FeeTier.entries.forEach { tier ->
                FeeRow(
                    tier = tier,
                    selected = tier == selectedTier,
                    onSelect = { selectedTier = it },
                )
            }
        }
        Spacer(Modifier.height(WalletSpace.xs))
        Text(
            text = "Regtest fees are nominal — pick anything. On testnet/mainnet these switch to live estimateFee() lookups.",
            color = WalletColors.textFaint,
            fontSize = 11.sp,
            fontFamily = geist,
            lineHeight = 15.sp,
        )

        // Contextual tip — first-time address validated, prompt to save.
        if (check == AddressCheck.Valid && !inSavedBook
            && !OneTimeFlags.isSeen(ctx, OneTimeFlags.Flag.SeenSendSaveTipNudge)
        ) {
            // Shown only for a valid, unsaved address while the one-time flag is unset; tapping
            // Save to book sets that flag.
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                text = "↑ Tip: tap \"Save to book\" to remember this address for next time.",
                color = WalletColors.accent,
                fontSize = 12.sp,
                fontFamily = geist,
                lineHeight = 17.sp,
            )
        }

        Spacer(Modifier.height(WalletSpace.xl))

        // Writes recipient (trimmed), amount and fee rate to SendDraft, in that order, before
        // navigating. While enabled, amountSats is non-null because cta requires it.
        Btn(
            label = "Review",
            onClick = {
                SendDraft.setRecipient(address.trim())
                SendDraft.setAmount(amountSats)
                SendDraft.setFeeRate(selectedTier.satPerVb)
                onReview()
            },
            variant = BtnVariant.Primary,
            size = BtnSize.Md,
            enabled = cta,
            fullWidth = true,
        )
    }

    // "Save to book" dialog.
    if (showSaveDialog) {
        // Drawn over the form; tapping outside, Cancel and Save all close it through
        // showSaveDialog.
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            containerColor = WalletColors.surface,
            titleContentColor = WalletColors.text,
            textContentColor = WalletColors.textMid,
            title = { Text("Save address", fontFamily = geist) },
            text = {
                Column {
                    Text(
                        text = "Give this address a label so it's easy to pick next time. Stored on this phone only — never sent anywhere.",
                        color = WalletColors.textMute,
                        fontSize = 13.sp,
                        fontFamily = geist,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(WalletSpace.md))
                    BasicTextField(
                        value = saveLabel,
                        onValueChange = { saveLabel = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(WalletColors.bg, RoundedCornerShape(WalletRadius.md))
                            .border(1.dp, WalletColors.borderHi, RoundedCornerShape(WalletRadius.md))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        textStyle = TextStyle(color = WalletColors.text, fontSize = 15.sp, fontFamily = geist),
                        cursorBrush = SolidColor(WalletColors.accent),
                        singleLine = true,
                        decorationBox = { inner ->
                            if (saveLabel.isEmpty()) Text("Label", color = WalletColors.textFaint, fontSize = 15.sp, fontFamily = geist)
                            inner()
                        },
                    )
                }
            },
            confirmButton = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
                    // Saves the address as held in the field, untrimmed, with the label as typed;
                    // an empty label is not blocked here.
                    Btn(
                        label = "Save",
                        onClick = {
                            AddressBook.save(ctx, address, saveLabel)
                            showSaveDialog = false
                        },
                        variant = BtnVariant.Primary,
                        size = BtnSize.Sm,
                    )
                }
            },
            dismissButton = {
                Btn(
                    label = "Cancel",
                    onClick = { showSaveDialog = false },
                    variant = BtnVariant.Ghost,
                    size = BtnSize.Sm,
                )
            },
        )
    }
}

/**
 * Pill-shaped chip (a 999.dp corner radius exceeds any chip height) whose tint, border and text
 * colour switch on selected; the whole chip is the tap target.
 */
@Composable
private fun SavedChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .background(
                if (selected) WalletColors.accent.copy(alpha = 0.18f) else WalletColors.surface,
                RoundedCornerShape(999.dp),
            )
            .border(1.dp, if (selected) WalletColors.accent else WalletColors.border, RoundedCornerShape(999.dp))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = if (selected) WalletColors.accent else WalletColors.textMid,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = geist,
        )
    }
}

/**
 * Shared small monospaced heading used above each form section.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(
        text = text,
        color = WalletColors.textFaint,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = geistMono,
        letterSpacing = 0.14.em,
    )
}

/**
 * Radio-style row: the whole row is clickable and reports its own tier through onSelect, leaving
 * the caller to decide which one is selected.
 */
@Composable
private fun FeeRow(tier: FeeTier, selected: Boolean, onSelect: (FeeTier) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) WalletColors.accent.copy(alpha = 0.08f) else WalletColors.surface,
                RoundedCornerShape(WalletRadius.md),
            )
            .border(
                1.dp,
                if (selected) WalletColors.accent else WalletColors.border,
                RoundedCornerShape(WalletRadius.md),
            )
            .clickable { onSelect(tier) }
            .padding(horizontal = WalletSpace.md, vertical = WalletSpace.sm + 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(
                    if (selected) WalletColors.accent.copy(alpha = 0.18f) else Color.Transparent,
                    CircleShape,
                )
                .border(
                    width = 1.5.dp,
                    color = if (selected) WalletColors.accent else WalletColors.borderHi,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The filled inner dot appears only for the selected tier, inside the 18.dp ring.
            if (selected) Box(modifier = Modifier
                .size(8.dp)
                .background(WalletColors.accent, CircleShape))
        }
        Spacer(Modifier.size(WalletSpace.md))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = tier.label,
                color = WalletColors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geist,
            )
            Text(
                text = "".format(tier.satPerVb, tier.etaLabel),
                color = WalletColors.textMute,
                fontSize = 11.sp,
                fontFamily = geistMono,
            )
        }
    }
}

/**
 * Read text from the system clipboard. Returns null when the clipboard is
 * empty or contains non-text content.
 */
private fun clipboardText(ctx: Context): String? {
    // The system service is cast directly to ClipboardManager; ctx must be able to supply the
    // clipboard service.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
        as ClipboardManager
    // No clip gives null. Only the first item is read, and an item without text also ends in null,
    // which the Paste button treats as no change.
    val clip = cm.primaryClip ?: return null
    return clip.getItemAt(0)?.text?.toString()?.trim()
}

/**
 * Inspect the address prefix to figure out which Bitcoin network it
 * belongs to. Returns a short human label, or null if we can't tell.
 */
private fun detectAddressNetwork(address: String): String? {
    // Lowercasing makes the prefix checks case-insensitive. The branches are tried in order and
    // the first match wins, so their order decides the label.
    val a = address.trim().lowercase()
    return when {
        a.startsWith("") -> "Bitcoin regtest"
        a.startsWith("") -> "Bitcoin testnet"
        a.startsWith("") || a.startsWith("1") || a.startsWith("3") -> "Bitcoin mainnet"
        a.startsWith("") || a.startsWith("") || a.startsWith("2") -> "Bitcoin testnet"
        else -> null
    }
}
