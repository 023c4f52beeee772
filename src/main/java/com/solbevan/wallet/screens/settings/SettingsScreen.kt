/*
 * Draws the wallet's settings page in Jetpack Compose and hands each navigating tap to a callback
 * from the caller, while some rows act directly on shared singletons such as SeedVault,
 * DevSettings, AddressBook, OneTimeFlags and PinPolicy. The SettingsScreen function builds one
 * scrolling column of titled groups; SettingsGroup draws each group's label and panel, and
 * SettingsRow fills it with rows whose trailing slot holds a chip, the RowChevron glyph or
 * nothing. Remembered local state tracks the biometric flag, the hidden version-tap counter and
 * the wipe dialog. Wiping runs through a dialog whose button enables only after the confirmation
 * phrase is typed, and then calls onWipeRequested. The SettingsScreen object holds ready-made
 * trailing lambdas and a dialog title.
 */
package com.solbevan.wallet.screens.settings

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.data.AddressBook
import com.solbevan.wallet.data.DevSettings
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.data.OneTimeFlags
import com.solbevan.wallet.data.PinPolicy
import com.solbevan.wallet.data.SeedVault
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.atoms.Chip
import com.solbevan.wallet.ui.atoms.ChipTone
import com.solbevan.wallet.ui.chrome.WalletAppBar
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono

/**
 * Settings — fixed trailing pieces of the rows and the wipe dialog title.
 */
object SettingsScreen {

    // Faint forward arrow for navigating rows.
    val forwardArrow: @Composable () -> Unit = { Icon(WalletIcons.forward, contentDescription = null, modifier = Modifier.size(20.dp), tint = WalletColors.textFaint) }

    /**
     * Always shows OFF in the default tone; unlike the chips below, it reads no flag.
     */
    val offChip: @Composable () -> Unit = { Chip("OFF", tone = ChipTone.Default) }

    // Developer toggles: chip reflects the current flag value.
    val lowDiskChip: @Composable () -> Unit = {
        Chip(if (DevSettings.simulateLowDisk) "ON" else "OFF", tone = if (DevSettings.simulateLowDisk) ChipTone.Pos else ChipTone.Default)
    }
    /**
     * Reads DevSettings.simulateNetworkDown each time it is composed, so it shows ON in the
     * positive tone while the flag is set.
     */
    val networkDownChip: @Composable () -> Unit = {
        Chip(if (DevSettings.simulateNetworkDown) "ON" else "OFF", tone = if (DevSettings.simulateNetworkDown) ChipTone.Pos else ChipTone.Default)
    }

    /** Title of the wipe-wallet confirmation dialog. */
    val wipeDialogTitle: @Composable () -> Unit = {
        Text("Wipe this wallet?", color = WalletColors.neg, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist)
    }
}

/**
 * Settings — organized into WALLET / NETWORK / ABOUT groups, each a list of
 * tappable rows, plus a developer group while it is unlocked. Wipe wallet
 * sits in a Danger Zone at the bottom.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onAddressBook: () -> Unit,
    onChangePin: () -> Unit,
    onEnableBiometric: () -> Unit,
    onNetworkDetail: () -> Unit,
    onShowSeed: () -> Unit,
    onCoins: () -> Unit,
    onWipeRequested: () -> Unit,
) {
    // Dialog visibility and its typed text live here, outside the Column, so the dialog is not
    // part of the scrolling content.
    var showWipeConfirm by remember { mutableStateOf(false) }
    // Cleared on every close path (dismiss, Cancel, Wipe), so reopening the dialog always starts
    // empty.
    var wipeConfirmText by remember { mutableStateOf("") }
    // Used for the docs link and for the developer resets, which take a Context.
    val ctx = LocalContext.current
    // Biometric toggle state, seeded from SeedVault.
    var bioEnabled by remember { mutableStateOf(SeedVault.isBiometricEnabled()) }
    // Both counters are remembered per composition and start at zero, so the first version tap
    // always opens a new window (now minus 0 is far over 2000 ms).
    var versionTapCount by remember { mutableStateOf(0) }
    var versionFirstTapMs by remember { mutableStateOf(0L) }
    
// Background comes before verticalScroll so it fills the whole viewport, while the padding comes
// after it so the side margins and bottom gap scroll with the content.
Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
    ) {
        // Back navigation is left entirely to the caller through onBack.
        WalletAppBar(title = "Settings", onBack = onBack)
        Spacer(Modifier.height(WalletSpace.md))

        // WALLET group
        SettingsGroup("WALLET") {
            // Biometric toggle shows an ON/OFF chip plus inline status text.
            SettingsRow(
                icon = WalletIcons.shield,
                title = "Biometric unlock",
                caption = if (bioEnabled)
                    "Fingerprint unlocks the wallet. Tap to disable — PIN still works."
                else
                    "Tap to enable. Verifies PIN then takes a fingerprint scan.",
                trailing = {
                    Chip(
                        text = if (bioEnabled) "ON" else "OFF",
                        tone = if (bioEnabled) ChipTone.Pos else ChipTone.Default,
                    )
                },
                onClick = {
                    if (bioEnabled) {
                        // Disabling is done in place with no re-authentication; only the enable
                        // path leaves this screen.
                        SeedVault.disableBiometric()
                        // The flag was read only once, when the screen entered composition, so it
                        // has to be updated by hand here for the chip and caption to change.
                        bioEnabled = false
                    } else {
                        // Enabling is delegated to the caller, so bioEnabled stays false in this
                        // composition until SeedVault is read again when the screen is next
                        // composed.
                        onEnableBiometric()
                    }
                },
            )
            SettingsRow(
                icon = WalletIcons.lock,
                title = "Change PIN",
                caption = "Verify current PIN, then set a new 6-digit code.",
                trailing = { RowChevron() },
                onClick = onChangePin,
            )
            // The caption counts entries when the screen is composed, with a plural suffix on
            // every count except 1: 0 gives "0 saved recipients", 1 gives "1 saved recipient".
            SettingsRow(
                icon = WalletIcons.external,
                title = "Address book",
                caption = "${AddressBook.entries.size} saved recipient${if (AddressBook.entries.size == 1) "" else "s"}",
                trailing = { RowChevron() },
                onClick = onAddressBook,
            )
            SettingsRow(
                icon = WalletIcons.eye,
                title = "Show seed phrase",
                caption = "Re-auth gate, then view your 24 words.",
                trailing = { RowChevron() },
                onClick = onShowSeed,
            )
        }

        Spacer(Modifier.height(WalletSpace.lg))

        // NETWORK group
        SettingsGroup("NETWORK") {
            // Read when the group is composed; the chip shows the name of cfg.net in lower case,
            // and the caption is the config's own subtitle.
            val cfg = NetworkConfig.current
            SettingsRow(
                icon = WalletIcons.shield,
                title = "Active network",
                caption = cfg.subtitle,
                trailing = {
                    Chip(text = cfg.net.name.lowercase(), tone = ChipTone.Accent)
                },
                onClick = onNetworkDetail,
            )
            SettingsRow(
                icon = WalletIcons.external,
                title = "Coins",
                caption = "BTC active · GCC + 6 altcoins coming soon.",
                trailing = { RowChevron() },
                onClick = onCoins,
            )
            // Informational only: passing a null onClick makes SettingsRow skip the clickable
            // modifier, so the row shows no ripple and ignores taps.
            SettingsRow(
                icon = WalletIcons.external,
                title = "Tor",
                caption = "Off on regtest. Mandatory + auto-checked on testnet/mainnet/GCC.",
                trailing = { Chip(text = "auto", tone = ChipTone.Default) },
                // No tap target.
                onClick = null,
            )
        }

        Spacer(Modifier.height(WalletSpace.lg))

        // ABOUT group
        SettingsGroup("ABOUT") {
            // 5 taps within 2s unlock the DEBUG menu; the counter restarts when
            // taps are more than 2s apart.
            val onVersionTap: () -> Unit = {
                val now = System.currentTimeMillis()
                if (now - versionFirstTapMs > 2000L) {
                    // Taps come more than 2000 ms after the window's first tap, so this tap starts
                    // a new window and counts as tap 1.
                    versionTapCount = 1
                    versionFirstTapMs = now
                } else {
                    // The window is measured from the first tap, not from the previous one. Taps
                    // at 0, 400, 800, 1200 and 1600 ms reach 5 and unlock; if the fifth tap lands
                    // at 2100 ms, the count restarts at 1.
                    versionTapCount += 1
                    if (versionTapCount >= 5) {
                        // The developer group below is shown only while this flag is true.
                        DevSettings.devUnlocked = true
                        // Going from 4 to 0 is a state write that recomposes the screen, so the
                        // developer-group check runs again. Tapping five more times just sets the
                        // flag again.
                        versionTapCount = 0
                    }
                }
            }
            // A null trailing slot means the row has no visible hint that it can be tapped.
            SettingsRow(
                icon = WalletIcons.external,
                title = "Version",
                caption = "0.1.0-beta · testnet demo · release build",
                trailing = null,
                onClick = onVersionTap,
            )
            // runCatching swallows any exception from startActivity, for example when no app can
            // handle the view intent, so the tap then does nothing.
            SettingsRow(
                icon = WalletIcons.external,
                title = "Source + docs",
                caption = "walletdocs.example/wallets",
                trailing = { RowChevron() },
                onClick = {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://walletdocs.example/wallets"),
                    )
                    runCatching { ctx.startActivity(intent) }
                },
            )
        }

        // Developer menu, shown only while DevSettings.devUnlocked is set.
        if (DevSettings.devUnlocked) {
            // The spacer sits inside the condition, so the layout has no extra gap while the group
            // is hidden.
            Spacer(Modifier.height(WalletSpace.lg))
            SettingsGroup("DEVELOPER (DEBUG)") {
                // Clears the first-launch flags through OneTimeFlags using the screen's Context.
                SettingsRow(
                    icon = WalletIcons.refresh,
                    title = "Reset first-launch nudges",
                    caption = "Show Receive intro + Mainnet welcome again on next visit.",
                    trailing = null,
                    onClick = { OneTimeFlags.resetAll(ctx) },
                )
                // Calls PinPolicy.resetAttempts with the screen's Context; its caption describes
                // the lockout this clears.
                SettingsRow(
                    icon = WalletIcons.lock,
                    title = "Reset PIN attempts",
                    caption = "Clear failure count + active lockout. Use this when testing the lockout schedule to avoid waiting 30s → 5m → 1h between tests.",
                    trailing = null,
                    onClick = { PinPolicy.resetAttempts(ctx) },
                )
                // Removes the saved recipients one at a time by address through
                // AddressBook.remove, leaving the seed untouched.
                SettingsRow(
                    icon = WalletIcons.external,
                    title = "Wipe address book",
                    caption = "Clear all saved recipients (doesn't touch seed).",
                    trailing = null,
                    onClick = {
                        AddressBook.entries.forEach { AddressBook.remove(ctx, it.address) }
                    },
                )
                // Toggle low-disk simulation. Visual badge in the row's
                // trailing slot so user can see current state at a glance.
                SettingsRow(
                    icon = WalletIcons.warning,
                    title = if (DevSettings.simulateLowDisk) "Simulating low disk" else "Simulate low disk",
                    caption = "Forces the LowDiskScreen blocker on next Home composition.",
                    trailing = {
                        Chip(
                            text = if (DevSettings.simulateLowDisk) "ON" else "OFF",
                            tone = if (DevSettings.simulateLowDisk) ChipTone.Pos else ChipTone.Default,
                        )
                    },
                    onClick = { DevSettings.simulateLowDisk = !DevSettings.simulateLowDisk },
                )
                // Same toggle pattern as the low-disk row: the title, chip text and tone are all
                // read from the same flag that the tap inverts.
                SettingsRow(
                    icon = WalletIcons.warning,
                    title = if (DevSettings.simulateNetworkDown) "Simulating network down" else "Simulate network down",
                    caption = "Forces the sync-down strip on Home (no actual sync attempt).",
                    trailing = {
                        Chip(
                            text = if (DevSettings.simulateNetworkDown) "ON" else "OFF",
                            tone = if (DevSettings.simulateNetworkDown) ChipTone.Pos else ChipTone.Default,
                        )
                    },
                    onClick = { DevSettings.simulateNetworkDown = !DevSettings.simulateNetworkDown },
                )
                // Re-lock button — collapses the dev menu back down.
                SettingsRow(
                    icon = WalletIcons.lock,
                    title = "Lock dev menu",
                    caption = "Hides this group until next 5× version tap.",
                    trailing = null,
                    onClick = { DevSettings.devUnlocked = false },
                )
            }
        }

        // Larger gap before the danger zone, set apart from the settings groups.
        Spacer(Modifier.height(WalletSpace.xl))

        // DANGER ZONE
        Text(
            text = "DANGER ZONE",
            color = WalletColors.neg,
            fontSize = 10.5.sp,
            fontFamily = geistMono,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.14.em,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        Text(
            "Wipe deletes the encrypted seed from this device. Your 24-word phrase still restores the wallet on any device — there's nothing to recover here, just to wipe.",
            color = WalletColors.textMute,
            fontSize = 13.sp,
            fontFamily = geist,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(WalletSpace.md))
        // This button only opens the confirmation dialog; the wipe itself happens only from the
        // dialog's Wipe button.
        Btn(
            label = "Wipe wallet",
            variant = BtnVariant.Danger,
            size = BtnSize.Md,
            fullWidth = true,
            onClick = { showWipeConfirm = true },
        )
        Spacer(Modifier.height(WalletSpace.xl))
    }

    // Wipe wallet confirm — textual confirm before destroying the seed.
    // Requires the user to TYPE "wipe wallet" before the destructive
    // button enables.
    if (showWipeConfirm) {
        // Trimmed and lower-cased first, so "  Wipe Wallet " passes, but "wipewallet" or "wipe
        // wallet" with two spaces does not.
        val canConfirm = wipeConfirmText.trim().lowercase() == "wipe wallet"
        // A back press or a tap outside closes the dialog and clears the typed text, the same as
        // Cancel.
        AlertDialog(
            onDismissRequest = { showWipeConfirm = false; wipeConfirmText = "" },
            title = {
                Text(
                    "Wipe wallet?",
                    color = WalletColors.neg,
                    fontSize = 17.sp,
                    fontFamily = geistMono,
                    fontWeight = FontWeight.Medium,
                )
            },
            text = {
                Column {
                    // The deletion is left to onWipeRequested; nothing in this screen touches
                    // storage.
                    Text(
                        "This deletes the encrypted seed + PIN + biometric key from this device. " +
                        "Your 24-word phrase still restores the wallet on any device — but ONLY if you've " +
                        "written it down.\n\nHave you backed up your seed phrase somewhere safe?",
                        color = WalletColors.textMid,
                        fontSize = 13.sp,
                        fontFamily = geist,
                        lineHeight = 19.sp,
                    )
                    Spacer(Modifier.height(WalletSpace.md))
                    Text(
                        "Type \"wipe wallet\" to confirm:",
                        color = WalletColors.neg,
                        fontSize = 11.sp,
                        fontFamily = geistMono,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.14.em,
                    )
                    Spacer(Modifier.height(WalletSpace.xs))
                    // A single-line field with no length limit; every keystroke updates
                    // wipeConfirmText, and canConfirm is computed again on recomposition.
                    BasicTextField(
                        value = wipeConfirmText,
                        onValueChange = { wipeConfirmText = it },
                        singleLine = true,
                        textStyle = TextStyle(
                            color = WalletColors.text,
                            fontSize = 14.sp,
                            fontFamily = geistMono,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(WalletColors.bg, RoundedCornerShape(8.dp))
                            .border(1.dp, WalletColors.neg.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        cursorBrush = SolidColor(WalletColors.neg),
                    )
                }
            },
            confirmButton = {
                Btn(
                    label = "Wipe",
                    variant = BtnVariant.Danger,
                    size = BtnSize.Sm,
                    enabled = canConfirm,
                    onClick = {
                        showWipeConfirm = false
                        wipeConfirmText = ""
                        onWipeRequested()
                    },
                )
            },
            dismissButton = {
                Btn(
                    label = "Cancel",
                    variant = BtnVariant.Ghost,
                    size = BtnSize.Sm,
                    onClick = { showWipeConfirm = false; wipeConfirmText = "" },
                )
            },
            containerColor = WalletColors.surface,
            titleContentColor = WalletColors.text,
            textContentColor = WalletColors.textMid,
        )
    }
}

/**
 * Draws a group as a small monospace label above a rounded, bordered surface panel that holds the
 * rows from content.
 */
@Composable
private fun SettingsGroup(title: String, content: @Composable () -> Unit) {
    Text(
        text = title,
        color = WalletColors.textFaint,
        fontSize = 10.5.sp,
        fontFamily = geistMono,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.14.em,
    )
    Spacer(Modifier.height(WalletSpace.sm))
    // spacedBy leaves 1 dp between stacked rows; the panel's shape and border come from
    // WalletRadius.lg and WalletColors.border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
            .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg)),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) { content() }
}

/**
 * Draws one row: an icon, a title with a caption, and an optional trailing piece. The whole row is
 * tappable only when onClick is not null.
 */
@Composable
private fun SettingsRow(
    icon: ImageVector,
    title: String,
    caption: String,
    trailing: (@Composable () -> Unit)?,
    onClick: (() -> Unit)?,
) {
    // The clickable modifier is applied before the padding, so the tap and ripple area covers the
    // padded edges too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = WalletSpace.md, vertical = WalletSpace.sm + 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = WalletColors.textMute, modifier = Modifier.size(20.dp))
        Spacer(Modifier.size(WalletSpace.md))
        // weight(1f) lets the text take all the width left over, which pushes the trailing piece
        // to the end edge and wraps long captions instead of squeezing the chip.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = WalletColors.text,
                fontSize = 14.sp,
                fontFamily = geist,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = caption,
                color = WalletColors.textMute,
                fontSize = 12.sp,
                fontFamily = geist,
                lineHeight = 16.sp,
            )
        }
        // With no trailing piece, the spacer is skipped too, so the text runs to the row's end
        // padding.
        if (trailing != null) {
            Spacer(Modifier.size(WalletSpace.sm))
            trailing()
        }
    }
}

// Trailing marker for rows that navigate elsewhere.
@Composable
private fun RowChevron() {
    // A text glyph, not an icon, so it follows the geist font size and textFaint colour like the
    // surrounding labels.
    Text(
        text = "›",
        color = WalletColors.textFaint,
        fontSize = 16.sp,
        fontFamily = geist,
    )
}
