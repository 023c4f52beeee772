/*
 * Renders the network settings page: a warning panel, a chain selector built from
 * NetworkConfig.selectableNets(), two transport rows, the electrs address and explanatory text.
 * Tapping a chain row either hands mainnet to the caller through onMainnetSelected or records the
 * choice in pendingSwitch, which opens a confirmation dialog. Confirming sets switching, clears
 * switchError and launches switchNetwork in a coroutine, passing setter lambdas so it can write
 * switchError, switching and pendingSwitch back into this screen's state. While switching is true,
 * every row's tap handler is null and the dialog is not composed, so only one switch can start at
 * a time.
 */
package com.solbevan.wallet.screens.settings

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

import com.solbevan.wallet.data.NetworkConfig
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

/**
 * Network — switching between regtest and testnet (Electrum) regenerates
 * the wallet's BIP-84 descriptors against a different chain. Coins on one
 * chain are not visible on the other.
 */
@Composable
fun NetworkDetailScreen(
    onBack: () -> Unit,
    onMainnetSelected: () -> Unit = {},
) {
    // Captured here because the Switch button's onClick runs outside composition, where
    // LocalContext cannot be read; the captured value is passed on to switchNetwork.
    val context = LocalContext.current
    // Scope bound to this composable's place in the composition, so a switch launched from the
    // dialog is cancelled if the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Read once per composition of this function and compared against each row's net to choose the
    // selected row. It also names the old chain in the dialog text.
    val current = NetworkConfig.current
    // Non-null means the user picked a non-mainnet chain and the confirmation dialog should show
    // for it; Cancel or dismiss resets it to null.
    var pendingSwitch by remember { mutableStateOf<NetworkConfig.Config?>(null) }
    // True from the moment Switch is pressed until switchNetwork clears it through setSwitching;
    // drives the progress line, hides the dialog and disables row taps.
    var switching by remember { mutableStateOf(false) }
    // Message from the last failed switch, filled only through switchNetwork's setError callback
    // and cleared when a new switch starts.
    var switchError by remember { mutableStateOf<String?>(null) }

    // verticalScroll comes before the paddings, so the padded edges scroll together with the
    // content instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
    ) {
        WalletAppBar(title = "Network", onBack = onBack)

        Spacer(Modifier.height(WalletSpace.md))

        // Warning panel
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.warn.copy(alpha = 0.08f), RoundedCornerShape(WalletRadius.md))
                .border(1.dp, WalletColors.warn.copy(alpha = 0.4f), RoundedCornerShape(WalletRadius.md))
                .padding(WalletSpace.md),
        ) {
            Text(
                "SWITCHING NETWORKS",
                color = WalletColors.warn,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geistMono,
                letterSpacing = 0.14.em,
            )
            Spacer(Modifier.height(WalletSpace.xs))
            Text(
                "Switching networks creates a fresh address derivation. " +
                        "Coins on one network are not visible on another \u2014 they're still safe " +
                        "in the chain that owns them, just hidden until you switch back.",
                color = WalletColors.textMid,
                fontSize = 13.sp,
                fontFamily = geist,
                lineHeight = 19.sp,
            )
        }

        // Network selector
        Spacer(Modifier.height(WalletSpace.lg))
        Text(
            "CHAIN",
            color = WalletColors.textFaint,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = geistMono,
            letterSpacing = 0.14.em,
        )
        Spacer(Modifier.height(WalletSpace.sm))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg)),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // One NetworkRow per config returned here. A config may be listed but have selectable
            // false, which renders it with the "soon" chip and no tap handler.
            NetworkConfig.selectableNets().forEach { cfg ->
                val selected = current.net == cfg.net
                // Preview chains get the gold chip tone and a gold radio dot instead of the accent
                // colour.
                val isPreview = cfg.net == NetworkConfig.Net.GCC_PREVIEW
                // Branch order matters: "selected" is checked before "not selectable", and "not
                // selectable" before "preview". For example, a preview chain that is not
                // selectable and not current gets "soon", not "tap to preview". A preview chain
                // that is current gets "preview live" rather than plain "live".
                val chipLabel = when {
                    selected && isPreview -> "\u2605 preview live" to ChipTone.Gold
                    selected -> "live" to ChipTone.Pos
                    !cfg.selectable -> "soon" to ChipTone.Default
                    isPreview -> "\u2605 tap to preview" to ChipTone.Gold
                    else -> "tap to switch" to ChipTone.Accent
                }
                val accentDot = if (isPreview) WalletColors.gold else WalletColors.accent
                NetworkRow(
                    name = cfg.net.displayName,
                    subtitle = cfg.subtitle,
                    selected = selected,
                    chip = chipLabel,
                    onTap = when {
                        // A null handler makes NetworkRow skip the clickable modifier entirely.
                        // This happens for the current chain, for chains that are not selectable,
                        // and for every row while a switch is running.
                        selected -> null
                        !cfg.selectable -> null
                        switching -> null
                        else -> ({
                            // Mainnet never sets pendingSwitch, so it never reaches this screen's
                            // confirmation dialog or switchNetwork. Its default onMainnetSelected
                            // does nothing.
                            if (cfg.net == NetworkConfig.Net.MAINNET) {
                                // Mainnet is handed off to the caller.
                                onMainnetSelected()
                            } else {
                                // Setting this recomposes the screen and opens the confirmation
                                // dialog at the bottom of this function for cfg.
                                pendingSwitch = cfg
                            }
                        })
                    },
                    accentColor = accentDot,
                )
            }
        }

        // Shown for the whole time switching is true. The confirmation dialog is gone by then, so
        // this line is the only sign that work is in progress.
        if (switching) {
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                "Switching networks \u2014 re-initialising BDK and syncing\u2026",
                color = WalletColors.textMute,
                fontSize = 11.sp,
                fontFamily = geistMono,
            )
        }
        // Rendered only when switchNetwork has reported an error. It stays visible until the next
        // switch clears it.
        switchError?.let { err ->
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                err,
                color = WalletColors.neg,
                fontSize = 12.sp,
                fontFamily = geist,
            )
        }

        // Transport
        Spacer(Modifier.height(WalletSpace.lg))
        Text(
            "TRANSPORT",
            color = WalletColors.textFaint,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = geistMono,
            letterSpacing = 0.14.em,
        )
        Spacer(Modifier.height(WalletSpace.sm))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg)),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // Both transport rows are fixed text and chips with no tap handler. Nothing on this
            // screen changes these settings.
            TransportRow(
                label = "Tor (via Orbot)",
                detail = "OFF on regtest (LAN-only). Mandatory + auto-checked on testnet/mainnet/GCC.",
                chip = "off" to ChipTone.Default,
            )
            TransportRow(
                label = "Validate TLS domain",
                detail = "OFF on regtest (plain TCP). ON for every other network \u2014 enforced in code.",
                chip = "auto" to ChipTone.Accent,
            )
        }

        // Custom URL
        Spacer(Modifier.height(WalletSpace.lg))
        Text(
            "CUSTOM ELECTRS URL",
            color = WalletColors.textFaint,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = geistMono,
            letterSpacing = 0.14.em,
        )
        Spacer(Modifier.height(WalletSpace.sm))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
                .padding(WalletSpace.md),
        ) {
            // Shown as a literal string. It does not read the electrumUrl of the current
            // NetworkConfig.
            Text(
                "tcp://203.0.113.10:50001",
                color = WalletColors.text,
                fontSize = 12.sp,
                fontFamily = geistMono,
            )
            Spacer(Modifier.height(WalletSpace.xs))
            Text(
                "Hardcoded for v1. Custom URL input lands when network switching is wired up.",
                color = WalletColors.textFaint,
                fontSize = 12.sp,
                fontFamily = geist,
                lineHeight = 17.sp,
            )
        }

        Spacer(Modifier.height(WalletSpace.xl))
        Text(
            "Switching networks tears down + re-initialises BDK with new BIP-84 " +
                    "descriptors. Your seed is unchanged; coins on the old chain re-appear if " +
                    "you switch back. Testnet uses Blockstream's public Electrum; queries reveal " +
                    "which addresses you own to them.",
            color = WalletColors.textFaint,
            fontSize = 12.sp,
            fontFamily = geist,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(WalletSpace.xl))
    }

    // Switch confirmation dialog
    pendingSwitch?.let { cfg ->
        if (switching) return@let  // hidden while a switch is in progress
        // Composed only while pendingSwitch is non-null and no switch is running. Outside taps or
        // back presses call onDismissRequest, which clears pendingSwitch without starting a
        // switch.
        AlertDialog(
            onDismissRequest = { pendingSwitch = null },
            confirmButton = {
                Btn(
                    label = "Switch",
                    onClick = {
                        switching = true
                        switchError = null
                        scope.launch {
                            // Runs inside the coroutine after switching was already set to true.
                            // The next recomposition therefore hides this dialog and disables the
                            // rows before switchNetwork returns. The three lambdas are the only
                            // way switchNetwork updates this screen's state.
                            switchNetwork(
                                context = context,
                                target = cfg,
                                setError = { switchError = it },
                                setSwitching = { switching = it },
                                setPending = { pendingSwitch = it },
                            )
                        }
                    },
                    variant = BtnVariant.Primary,
                    size = BtnSize.Sm,
                )
            },
            dismissButton = {
                Btn(
                    label = "Cancel",
                    onClick = { pendingSwitch = null },
                    variant = BtnVariant.Ghost,
                    size = BtnSize.Sm,
                )
            },
            title = {
                Text(
                    "Switch to ${cfg.net.displayName}?",
                    color = WalletColors.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = geist,
                )
            },
            text = {
                Column {
                    // current is the value read when the screen last composed, so this names the
                    // chain that is active before the switch.
                    Text(
                        "Your current balances aren't lost \u2014 they live on " +
                                "${current.net.displayName} and re-appear if you switch back.",
                        color = WalletColors.textMute,
                        fontSize = 13.sp,
                        fontFamily = geist,
                        lineHeight = 18.sp,
                    )
                    // The privacy note appears for every target except REGTEST and quotes that
                    // target's electrumUrl.
                    if (cfg.net != NetworkConfig.Net.REGTEST) {
                        Spacer(Modifier.height(WalletSpace.sm))
                        Text(
                            "Privacy note: ${cfg.electrumUrl} sees every address " +
                                    "your wallet queries. Run Tor (Orbot) if you care.",
                            color = WalletColors.warn,
                            fontSize = 12.sp,
                            fontFamily = geist,
                            lineHeight = 17.sp,
                        )
                    }
                }
            },
            containerColor = WalletColors.surface,
            titleContentColor = WalletColors.text,
            textContentColor = WalletColors.textMid,
        )
    }
}

/**
 * One selectable chain row: a radio-style circle, the name and subtitle in a weighted column, and
 * a trailing chip. A null onTap makes the row inert.
 */
@Composable
private fun NetworkRow(
    name: String,
    subtitle: String,
    selected: Boolean,
    chip: Pair<String, ChipTone>,
    onTap: (() -> Unit)?,
    accentColor: Color = WalletColors.accent,
) {
    // Clickable is added only when a handler exists, so inert rows show no ripple and are not
    // announced as clickable.
    val modifier = if (onTap != null) Modifier.clickable { onTap() } else Modifier
    // The click modifier is chained before padding, so the whole padded row area responds to taps,
    // not just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .padding(horizontal = WalletSpace.md, vertical = WalletSpace.sm + 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 18 dp ring drawn in accentColor when selected and in borderHi otherwise. The fill is
        // accentColor at alpha 0.15 when selected and transparent otherwise.
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(
                    if (selected) accentColor.copy(alpha = 0.15f)
                    else Color.Transparent,
                    CircleShape,
                )
                .border(
                    1.5.dp,
                    if (selected) accentColor else WalletColors.borderHi,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The 8 dp filled inner dot marks the active chain, like a radio button.
            if (selected) {
                Box(Modifier.size(8.dp).background(accentColor, CircleShape))
            }
        }
        Spacer(Modifier.size(WalletSpace.md))
        // weight(1f) lets the text column take the remaining width, so the chip always stays at
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = WalletColors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geist,
            )
            Text(
                subtitle,
                color = WalletColors.textMute,
                fontSize = 12.sp,
                fontFamily = geist,
                lineHeight = 16.sp,
            )
        }
        Chip(text = chip.first, tone = chip.second)
    }
}

/**
 * Static information row used for transport settings: label, detail text and a chip, with no click
 * handling.
 */
@Composable
private fun TransportRow(
    label: String,
    detail: String,
    chip: Pair<String, ChipTone>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = WalletSpace.md, vertical = WalletSpace.sm + 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = WalletColors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geist,
            )
            Text(
                detail,
                color = WalletColors.textMute,
                fontSize = 12.sp,
                fontFamily = geist,
                lineHeight = 16.sp,
            )
        }
        // The pair's first element is the chip text and the second its tone, as in NetworkRow.
        Chip(text = chip.first, tone = chip.second)
    }
}
