/*
 * Shows the wallet's current receive address as a QR code and a tappable text card, with an
 * optional amount field that switches the payload to a bitcoin: URI carrying an amount query.
 * Compose state holds the raw amount text, a parsed amount derived from it, a short-lived copied
 * flag, and an intro-nudge flag whose dismissal is persisted through OneTimeFlags so it shows only
 * until first dismissed. Tapping the address card sends the displayed string to the clipboard
 * helper at the bottom, and a button asks BdkWallet for a new address from a coroutine. The
 * guidance card at the end is picked from NetworkConfig's current network and whether dev settings
 * are unlocked.
 */
package com.solbevan.wallet.screens.receive

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.Clipboard
import com.solbevan.wallet.data.DevSettings
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.data.OneTimeFlags
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.atoms.Chip
import com.solbevan.wallet.ui.atoms.ChipTone
import com.solbevan.wallet.ui.atoms.QrCode
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import com.solbevan.wallet.ui.util.ScreenshotBlock
import kotlinx.coroutines.launch

/**
 * Receive modal.
 *
 *  - Optional amount input → upgrades the QR + visible text to
 *    a full BIP-21 payment URI (`bitcoin:<addr>?amount=<btc>`)
 *    so the sender's wallet pre-fills the exact amount.
 *  - First-time nudge about the QR purpose.
 *  - Explicit chrome: section labels + captions.
 */
@Composable
fun ReceiveScreen(onBack: () -> Unit) {
    // Block screenshots while the receive QR is on-screen.
    ScreenshotBlock()
    // The Android context is needed both to read and persist the one-time nudge flag and to reach
    // the clipboard.
    val context = LocalContext.current
    // The scope is tied to this composition, so a pending address roll started from the button is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Drives the copy confirmation and the keyboard-history note; the effect below resets it to
    // false 1.5 seconds after it turns true.
    var copied     by remember { mutableStateOf(false) }
    // Held with remember rather than rememberSaveable, so a typed amount is kept across
    // recompositions but lost on a configuration change.
    var amountText by remember { mutableStateOf("") }
    // Recomputed only when amountText changes; null means "no amount requested". Blank input
    // returns null early, and the value must parse and lie strictly between 0 and 21,000,000:
    // "0.5" gives 0.5, while "0", "21000000" and "1.2.3" all give null.
    val parsedAmountBtc = remember(amountText) {
        val clean = amountText.trim().ifEmpty { null } ?: return@remember null
        clean.toDoubleOrNull()?.takeIf { it > 0.0 && it < 21_000_000.0 }
    }
    // First-time nudge about the QR purpose. Auto-dismisses after 8
    // seconds or on tap.
    var showNudge by remember {
        // The flag is read once when this state is first remembered, so a nudge already marked
        // seen never appears on later visits.
        mutableStateOf(!OneTimeFlags.isSeen(context, OneTimeFlags.Flag.SeenReceiveIntroNudge))
    }
    // The effect exists only while the nudge is shown and is keyed on Unit, so the 8 second timer
    // starts once; if a tap hides the nudge first, the effect leaves composition and its coroutine
    // is cancelled before it runs.
    if (showNudge) {
        LaunchedEffect(Unit) {
            kotlinx.coroutines.delay(8000)
            // Persisting the flag before hiding means the timeout path counts as seen, just like a
            // tap does.
            OneTimeFlags.markSeen(context, OneTimeFlags.Flag.SeenReceiveIntroNudge)
            showNudge = false
        }
    }

    // A null address means the wallet has none yet; every control below, including the QR and the
    // Done button, is then replaced by a placeholder line.
    val addr = BdkWallet.receiveAddress
    // Because the effect is keyed on Unit and stays in composition while copied is true, a second
    // tap within the 1.5 second window does not restart the timer.
    if (copied) {
        LaunchedEffect(Unit) { kotlinx.coroutines.delay(1500); copied = false }
    }

    // The padding modifiers come after verticalScroll, so they inset the scrolled content rather
    // than the scroll viewport.
    Column(
        Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg, vertical = 0.dp)
            .padding(bottom = WalletSpace.xxl),
    ) {
        WalletAppBar(title = "Receive", onBack = onBack)
        Spacer(Modifier.height(WalletSpace.lg))
        // Preview banner — always show network at the top.
        // When on GCC preview mode we add an explicit "GCC PREVIEW" chip so
        // users know the addresses below are regtest-backed mock addrs, not
        // real gcc1… ones that don't exist yet.
        val isGccPreview = NetworkConfig.current.net == NetworkConfig.Net.GCC_PREVIEW
        Chip(
            text = if (isGccPreview) "GCC · PREVIEW" else "" + NetworkConfig.current.net.name,
            tone = if (isGccPreview) ChipTone.Gold else ChipTone.Accent,
        )

        // The nudge card is rendered only while showNudge is true and disappears the moment either
        // the tap handler or the timer flips it.
        if (showNudge) {
            Spacer(Modifier.height(WalletSpace.md))
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        WalletColors.accent.copy(alpha = 0.08f),
                        RoundedCornerShape(WalletRadius.md),
                    )
                    .border(1.dp,
                        WalletColors.accent.copy(alpha = 0.35f),
                        RoundedCornerShape(WalletRadius.md))
                    .clickable {
                        // Same persist-then-hide order as the timer path, so dismissing by tap
                        // also keeps the nudge from returning.
                        OneTimeFlags.markSeen(context, OneTimeFlags.Flag.SeenReceiveIntroNudge)
                        showNudge = false
                    }
                    .padding(WalletSpace.md),
            ) {
                Text("👋 FIRST TIME HERE?",
                    color = WalletColors.accent, fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = geistMono,
                    letterSpacing = 0.14.em)
                Spacer(Modifier.height(WalletSpace.xs))
                Text(
                    "Show the QR below to whoever's sending you Bitcoin — " +
                    "they scan it with their wallet. Or tap the address " +
                    "card to copy + share via Messages.",
                    color = WalletColors.textMid, fontSize = 12.sp,
                    fontFamily = geist, lineHeight = 17.sp,
                )
                Spacer(Modifier.height(WalletSpace.xs))
                Text("Tap this card to dismiss · auto-dismisses in 8s",
                    color = WalletColors.textFaint, fontSize = 10.sp,
                    fontFamily = geistMono)
            }
        }

        Spacer(Modifier.height(WalletSpace.xl))

        // Only this placeholder renders until an address exists; the user can still leave via the
        // app bar's back action.
        if (addr == null) {
            Text(
                "Generating address…",
                color = WalletColors.textMute,
                fontSize = 14.sp,
                fontFamily = geist,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        } else {
            // ── Optional amount → upgrade QR to bitcoin: BIP-21 URI ──
            Column(
                Modifier.fillMaxWidth()
                    .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                    .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
                    .padding(WalletSpace.md),
            ) {
                Text(
                    "REQUEST AMOUNT (OPTIONAL)",
                    color = WalletColors.textFaint, fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium, fontFamily = geistMono,
                    letterSpacing = 0.14.em,
                )
                Spacer(Modifier.height(WalletSpace.xs))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // onValueChange drops everything except digits and '.', so the parser never
                    // sees signs, letters or commas; for example, "-1,5" becomes "15" at the
                    // filter step.
                    BasicTextField(
                        value = amountText,
                        onValueChange = {
                            // Keep only digits and '.'.
                            val normalised = it.filter { c -> c.isDigit() || c == '.' }
                                .let { s -> s.split(*charArrayOf()).let { parts ->
                                    if (parts.size > 2) parts[0] + "." + parts.drop(1).joinToString("")
                                    else s
                                } }
                            amountText = normalised
                        },
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle(
                            color = WalletColors.text, fontSize = 18.sp,
                            fontWeight = FontWeight.Medium, fontFamily = geistMono,
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(WalletColors.accent),
                        decorationBox = { inner ->
                            if (amountText.isEmpty()) {
                                Text("", color = WalletColors.textFaint,
                                    fontSize = 18.sp, fontFamily = geistMono)
                            }
                            inner()
                        },
                    )
                    Text(
                        if (isGccPreview) "" else "",
                        color = if (isGccPreview) WalletColors.gold else WalletColors.textMute,
                        fontSize = 13.sp, fontFamily = geistMono,
                    )
                }
                Spacer(Modifier.height(WalletSpace.xs))
                // Branch order matters: non-empty text that fails to parse (such as "0" or ".") is
                // caught first and gets the warning color; the same condition is repeated below
                // for the color.
                Text(
                    when {
                        amountText.isNotEmpty() && parsedAmountBtc == null ->
                            "Enter a valid amount or leave blank for an address-only QR."
                        parsedAmountBtc != null ->
                            "QR now encodes bitcoin:?amount — the sender's wallet pre-fills this value."
                        else ->
                            "Leave blank to share just your address. Fill in to request a specific amount."
                    },
                    color = if (amountText.isNotEmpty() && parsedAmountBtc == null)
                        WalletColors.warn else WalletColors.textFaint,
                    fontSize = 11.sp, fontFamily = geist, lineHeight = 15.sp,
                )
            }
            Spacer(Modifier.height(WalletSpace.md))
            // Build the QR payload — bitcoin: URI, with the amount when one is set
            val qrPayload = parsedAmountBtc?.let { amt ->
                "bitcoin:$addr?amount=${"".format(amt).trimEnd('0').trimEnd(*charArrayOf())}"
            } ?: "bitcoin:$addr"
            Box(modifier = Modifier.align(Alignment.CenterHorizontally)) {
                // Recomposes with a new payload whenever the parsed amount or the address changes.
                QrCode(payload = qrPayload, size = 240.dp)
            }
            Spacer(Modifier.height(WalletSpace.lg))
            Column(
                Modifier.fillMaxWidth()
                    .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                    .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
                    .clickable {
                        // Copies the same string the card displays: the full URI when an amount
                        // parsed, otherwise the bare address without the "bitcoin:" prefix that
                        // the QR carries.
                        copyToClipboard(context, parsedAmountBtc?.let { qrPayload } ?: addr)
                        copied = true
                    }
                    .padding(WalletSpace.lg),
            ) {
                // The label and the text under it share the parsedAmountBtc condition, so they
                // always switch together with the QR payload.
                Text(
                    if (parsedAmountBtc != null) "YOUR PAYMENT REQUEST (BIP-21)" else "YOUR RECEIVE ADDRESS",
                    color = WalletColors.textFaint,
                    fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
                    fontFamily = geistMono, letterSpacing = 0.14.em,
                )
                Spacer(Modifier.height(WalletSpace.sm))
                Text(
                    parsedAmountBtc?.let { qrPayload } ?: addr,
                    color = WalletColors.text, fontSize = 13.sp,
                    fontFamily = geistMono, lineHeight = 18.sp,
                )
                Spacer(Modifier.height(WalletSpace.sm))
                // While copied is true, the confirmation uses the positive color; it reverts when
                // the reset effect fires.
                Text(
                    if (copied) "✓ Copied (system clipboard auto-clears in 60s)" else "",
                    color = if (copied) WalletColors.pos else WalletColors.textMute,
                    fontSize = 11.sp, fontFamily = geistMono, letterSpacing = 0.04.em,
                )
                // Keyboards and some vendor skins keep their own clipboard
                // history. When the user copies we show a reminder to clear
                // it after pasting.
                if (copied) {
                    Spacer(Modifier.height(WalletSpace.xs))
                    Text(
                        "Note: Samsung One UI + most keyboards keep their own " +
                        "clipboard history. Clear that manually from your " +
                        "keyboard's clipboard view after pasting.",
                        color = WalletColors.textFaint, fontSize = 11.sp,
                        fontFamily = geist, lineHeight = 15.sp,
                    )
                }
            }
            Spacer(Modifier.height(WalletSpace.md))
            // The roll runs in the screen's coroutine scope; the typed amount and the copied flag
            // are left as they are, so any amount carries over to the new address.
            Btn(label = "Generate a fresh address",
                variant = BtnVariant.Outline, size = BtnSize.Md,
                fullWidth = true,
                onClick = { scope.launch { BdkWallet.rollReceiveAddress() } })
            Spacer(Modifier.height(WalletSpace.xl))
            // Caption + faucet guidance tuned to network.
            val net = NetworkConfig.current.net
            // Only show the regtest "make fund A=" command when dev settings
            // are unlocked. Otherwise show the per-network guidance.
            val devUnlocked = remember { DevSettings.devUnlocked }
            // The fund command is shown only on regtest with dev settings unlocked, and it
            // interpolates the current address directly.
            if (net == NetworkConfig.Net.REGTEST && devUnlocked) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(WalletColors.surface, RoundedCornerShape(WalletRadius.md))
                        .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.md))
                        .padding(WalletSpace.md),
                ) {
                    Text(
                        "DEV: FUND THIS ADDRESS",
                        color = WalletColors.gold, fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium, fontFamily = geistMono, letterSpacing = 0.14.em,
                    )
                    Spacer(Modifier.height(WalletSpace.sm))
                    Text(
                        "From your regtest server:\n  make fund A=$addr",
                        color = WalletColors.textMute, fontSize = 11.sp,
                        fontFamily = geistMono, lineHeight = 16.sp,
                    )
                    Spacer(Modifier.height(WalletSpace.sm))
                    Text(
                        "Then pull-to-refresh or tap Sync on Home — 50 BTC arrives.",
                        color = WalletColors.textMute, fontSize = 12.sp, fontFamily = geist,
                    )
                }
            } else {
                // Covers every remaining case, including regtest without dev unlock; only GCC
                // preview gets the gold-tinted background and border.
                Column(
                    Modifier.fillMaxWidth()
                        .background(
                            if (net == NetworkConfig.Net.GCC_PREVIEW) WalletColors.gold.copy(alpha = 0.06f)
                            else WalletColors.surface,
                            RoundedCornerShape(WalletRadius.md))
                        .border(1.dp,
                            if (net == NetworkConfig.Net.GCC_PREVIEW) WalletColors.gold.copy(alpha = 0.35f)
                            else WalletColors.border,
                            RoundedCornerShape(WalletRadius.md))
                        .padding(WalletSpace.md),
                ) {
                    Text(
                        when (net) {
                            NetworkConfig.Net.TESTNET -> "TESTNET FAUCETS"
                            NetworkConfig.Net.MAINNET -> "RECEIVE FUNDS"
                            NetworkConfig.Net.REGTEST -> "RECEIVE FUNDS"
                            NetworkConfig.Net.GCC_PREVIEW -> "★ GCC PREVIEW MODE"
                        },
                        color = WalletColors.gold, fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium, fontFamily = geistMono, letterSpacing = 0.14.em,
                    )
                    Spacer(Modifier.height(WalletSpace.sm))
                    Text(
                        when (net) {
                            NetworkConfig.Net.TESTNET ->
                                "Send your tb1q address to a public testnet faucet " +
                                "— e.g. coinfaucet.eu/en/btc-testnet or bitcoinfaucet.uo1.net. " +
                                "Faucet drips arrive in 1 block (~10 min)."
                            NetworkConfig.Net.MAINNET ->
                                "Share your address with whoever's paying you. " +
                                "Tx lands once their wallet broadcasts and a Bitcoin miner includes it in a block."
                            NetworkConfig.Net.REGTEST ->
                                "Share your address with whoever's funding the wallet. " +
                                "On regtest, blocks need to be mined manually for the tx to confirm."
                            NetworkConfig.Net.GCC_PREVIEW ->
                                "GCC chain hasn't shipped yet. This is a visual preview " +
                                "running on Bitcoin regtest under the hood, so the QR + address " +
                                "shown are actual regtest BTC addresses. Real GCC addresses " +
                                "will be gcc1… (BIP-84 under m/84'/<GCC SLIP-44>'/0')."
                        },
                        color = WalletColors.textMute, fontSize = 12.sp,
                        fontFamily = geist, lineHeight = 17.sp,
                    )
                }
            }
            Spacer(Modifier.height(WalletSpace.xl))
            // Done calls the same onBack callback as the app bar, so both exits behave
            // identically.
            Btn(label = "Done", onClick = onBack,
                variant = BtnVariant.Primary, size = BtnSize.Md, fullWidth = true)
        }
    }
}

/**
 * Copies [text] to the system clipboard via [Clipboard].
 */
private fun copyToClipboard(ctx: Context, text: String) {
    // Thin wrapper so the card's tap handler passes only the context and the chosen string; any
    // clearing behavior belongs to Clipboard.
    Clipboard.copy(ctx, text)
}
