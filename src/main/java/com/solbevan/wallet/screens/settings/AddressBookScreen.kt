/*
 * Compose screen for listing, searching, adding, relabelling and removing the entries held by
 * AddressBook. The top-level composable reads AddressBook.entries and filters them by a trimmed,
 * lower-cased query. It then shows one AddressRow per match, the EmptyState, or a no-match
 * message. Three pieces of local state drive the overlays: editing and showAddDialog open
 * SaveDialog, and pendingDelete opens a confirmation dialog. Each dialog clears its own flag after
 * calling AddressBook.save or AddressBook.remove with the captured context. SaveDialog checks
 * input through BdkWallet.validateAddress, and detectNetwork gives each row a network chip based
 * on the address prefix.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.AddressBook
import com.solbevan.wallet.data.AddressCheck
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.data.SavedAddress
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Settings → Address book.
 *
 * Lists every saved address with edit / delete actions, plus an add
 * button that prompts for address + label.
 *
 * Only addresses that validate for the current network can be saved;
 * the dialog shows the reason inline when one doesn't.
 */
@Composable
fun AddressBookScreen(onBack: () -> Unit) {
    // The context is read here, in composable scope, because save and remove are called later from
    // click lambdas, where LocalContext.current cannot be read.
    val context = LocalContext.current
    val entries = AddressBook.entries
    // Entry whose edit dialog is open, or null when no edit is in progress; a non-null value takes
    // priority over showAddDialog when the dialogs are chosen below.
    var editing by remember { mutableStateOf<SavedAddress?>(null) }
    // Entry waiting for removal to be confirmed; a non-null value shows the confirmation
    // AlertDialog at the end of this function.
    var pendingDelete by remember { mutableStateOf<SavedAddress?>(null) }
    var query by remember { mutableStateOf("") }
    // Re-filter when the entries or the query change.
    val filtered = remember(entries, query) {
        // The query is normalised once per recomputation, so typing "  Cold " searches for "cold"
        // and matches a label such as "Cold storage".
        val q = query.trim().lowercase()
        if (q.isEmpty()) entries
        else entries.filter {
            // A substring hit in either the label or the address keeps the entry; both sides are
            // lower-cased, so matching ignores case.
            it.label.lowercase().contains(q) || it.address.lowercase().contains(q)
        }
    }
    // Set by both the app-bar plus button and the EmptyState button, and cleared by the add
    // dialog's dismiss or save.
    var showAddDialog by remember { mutableStateOf(false) }

    // verticalScroll comes before the padding modifiers, so the padding is part of the scrolled
    // content rather than a fixed frame around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
    ) {
        // The plus action only sets showAddDialog; the dialog itself is composed after this
        // Column.
        WalletAppBar(
            title = "Address book",
            onBack = onBack,
            actions = {
                IconButton(onClick = { showAddDialog = true }, modifier = Modifier.size(44.dp)) {
                    Icon(
                        imageVector = WalletIcons.plus,
                        contentDescription = "Add address",
                        modifier = Modifier.size(15.dp),
                        tint = WalletColors.text,
                    )
                }
            },
        )

        Spacer(Modifier.height(WalletSpace.md))

        // Always-visible search bar. Filters both label and address.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    WalletColors.surface,
                    RoundedCornerShape(WalletRadius.md),
                )
                .border(1.dp, WalletColors.borderHi, RoundedCornerShape(WalletRadius.md))
                .padding(horizontal = WalletSpace.md, vertical = WalletSpace.sm + 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each keystroke updates query, which changes the remember key of filtered and re-runs
            // the filter.
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(
                    color = WalletColors.text,
                    fontSize = 13.sp,
                    fontFamily = geistMono,
                ),
                cursorBrush = SolidColor(WalletColors.accent),
                decorationBox = { inner ->
                    if (query.isEmpty()) {
                        // The hint is drawn only while query is empty; inner() is still called
                        // after it because the decoration box must place the real text field for
                        // input to be shown and edited.
                        Text(
                            "Search labels or addresses",
                            color = WalletColors.textFaint,
                            fontSize = 13.sp,
                            fontFamily = geistMono,
                        )
                    }
                    inner()
                },
            )
        }

        Spacer(Modifier.height(WalletSpace.lg))

        // The whole book is checked for emptiness before the filter result, so an empty book shows
        // EmptyState even when a query has been typed.
        if (entries.isEmpty()) {
            EmptyState(onAdd = { showAddDialog = true })
        } else if (filtered.isEmpty()) {
            // Search returned nothing; say so explicitly.
            Text(
                "No matches for \"$query\".",
                color = WalletColors.textMute,
                fontSize = 14.sp,
                fontFamily = geist,
            )
        } else {
            // Rows are separated by WalletSpace.sm; only filtered entries are listed, not the full
            // book.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(WalletSpace.sm),
            ) {
                // Each callback captures its own entry, so the dialogs receive the exact
                // SavedAddress whose button was pressed.
                for (entry in filtered) {
                    AddressRow(
                        address = entry,
                        onEdit = { editing = entry },
                        onDelete = { pendingDelete = entry },
                    )
                }
            }
        }

        Spacer(Modifier.height(WalletSpace.xl))
    }

    // Edit / add dialog
    editing?.let { current ->
        SaveDialog(
            existing = current,
            onDismiss = { editing = null },
            onSave = { addr, label ->
                AddressBook.save(context, addr, label)
                editing = null
            },
        )
    } ?: run {
        // Reached only when editing is null, because the let block returns SaveDialog's Unit
        // result, which is non-null and stops the elvis from running this block.
        if (showAddDialog) {
            // Passing existing = null leaves both fields editable and makes the dialog title "Add
            // saved address".
            SaveDialog(
                existing = null,
                onDismiss = { showAddDialog = false },
                onSave = { addr, label ->
                    AddressBook.save(context, addr, label)
                    showAddDialog = false
                },
            )
        }
    }

    // Delete confirmation
    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                Btn(
                    label = "Remove",
                    onClick = {
                        AddressBook.remove(context, target.address)
                        pendingDelete = null
                    },
                    variant = BtnVariant.Danger,
                    size = BtnSize.Sm,
                )
            },
            dismissButton = {
                Btn(
                    label = "Cancel",
                    onClick = { pendingDelete = null },
                    variant = BtnVariant.Ghost,
                    size = BtnSize.Sm,
                )
            },
            title = {
                Text(
                    "Remove saved address?",
                    color = WalletColors.text, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = geist,
                )
            },
            text = {
                Text(
                    "Removes '${target.label}'. This doesn't affect any past transactions or the address itself.",
                    color = WalletColors.textMute,
                    fontSize = 13.sp,
                    fontFamily = geist,
                    lineHeight = 18.sp,
                )
            },
            containerColor = WalletColors.surface,
            titleContentColor = WalletColors.text,
            textContentColor = WalletColors.textMid,
        )
    }
}

// ---------------------------------------------------------------- rows

@Composable
private fun AddressRow(
    address: SavedAddress,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Recomputed only when the address string changes; the result is one of "regtest", "testnet",
    // "mainnet" or null.
    val knownNetwork = remember(address.address) { detectNetwork(address.address) }
    // The lower-cased enum name is compared directly to detectNetwork's strings, so the chip is
    // green only when the two spellings are equal.
    val currentNet = NetworkConfig.current.net.name.lowercase()
    val isCurrentNet = knownNetwork == currentNet
    // Computed once for each lastUsedMs value: a 90_000 ms gap gives "1 min ago", and 7_200_000 ms
    // gives "2 h ago". The text is not recomputed while the value stays the same.
    val relativeLastUsed = remember(address.lastUsedMs) {
        val diff = System.currentTimeMillis() - address.lastUsedMs
        when {
            diff < 60_000L -> "just now"
            diff < 3_600_000L -> "${diff / 60_000} min ago"
            diff < 86_400_000L -> "${diff / 3_600_000} h ago"
            // 2_592_000_000 ms is 30 days, so a 29-day gap shows "29 d ago", and anything at 30
            // days or more falls through to a month-and-year date in the UK locale.
            diff < 2_592_000_000L -> "${diff / 86_400_000L} d ago"
            else -> SimpleDateFormat("MMM yyyy", Locale.UK).format(Date(address.lastUsedMs))
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
            .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg))
            .padding(WalletSpace.md),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    address.label,
                    color = WalletColors.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = geist,
                )
                Spacer(Modifier.height(2.dp))
                // Addresses longer than 36 characters show the first 20 and last 8 characters
                // around an ellipsis. A 42-character address therefore shows 29 characters. The
                // colour is dimmer when the detected network differs from the current one.
                Text(
                    if (address.address.length > 36)
                        "${address.address.take(20)}…${address.address.takeLast(8)}"
                    else address.address,
                    color = if (isCurrentNet) WalletColors.textMute else WalletColors.textFaint,
                    fontSize = 11.sp,
                    fontFamily = geistMono,
                )
                Spacer(Modifier.height(2.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        "used $relativeLastUsed",
                        color = WalletColors.textFaint,
                        fontSize = 10.sp,
                        fontFamily = geistMono,
                        letterSpacing = 0.04.em,
                    )
                    // The chip appears only when the prefix was recognised: tone Pos when the
                    // network matches the current one, Warn otherwise.
                    if (knownNetwork != null) {
                        Chip(
                            text = knownNetwork,
                            tone = if (isCurrentNet) ChipTone.Pos else ChipTone.Warn,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(WalletSpace.sm))
        // Both buttons only forward to the parent; Delete sets pendingDelete, so nothing is
        // removed until the confirmation dialog is accepted.
        Row(horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
            Btn(label = "Edit", onClick = onEdit, variant = BtnVariant.Ghost, size = BtnSize.Sm)
            Btn(label = "Delete", onClick = onDelete, variant = BtnVariant.Danger, size = BtnSize.Sm)
        }
    }
}

@Composable
private fun EmptyState(onAdd: () -> Unit) {
    // Centred placeholder shown when the book has no entries; its button calls onAdd, which opens
    // the same add dialog as the app-bar plus.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(WalletSpace.xl))
        // A 999.dp corner radius on a 64.dp box rounds it into a circle.
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(WalletColors.surface, shape = RoundedCornerShape(999.dp))
                .border(1.dp, WalletColors.border, RoundedCornerShape(999.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = WalletIcons.external,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = WalletColors.textFaint,
            )
        }
        Spacer(Modifier.height(WalletSpace.md))
        Text("No saved addresses yet", color = WalletColors.text, fontSize = 16.sp,
            fontWeight = FontWeight.Medium, fontFamily = geist)
        Spacer(Modifier.height(WalletSpace.xs))
        Text(
            "Save recipients from the Send screen, or add one here manually.",
            color = WalletColors.textMute, fontSize = 13.sp, fontFamily = geist,
        )
        Spacer(Modifier.height(WalletSpace.md))
        Btn(label = "Add manually", onClick = onAdd, variant = BtnVariant.Outline, size = BtnSize.Md)
    }
}

// ---------------------------------------------------------------- dialogs

@Composable
private fun SaveDialog(
    existing: SavedAddress?,
    onDismiss: () -> Unit,
    onSave: (address: String, label: String) -> Unit,
) {
    // The initial values are taken from existing once, because remember has no keys. The dialog
    // leaves composition whenever it is closed, so reopening it starts again from existing.
    var label by remember { mutableStateOf(existing?.label ?: "") }
    var address by remember { mutableStateOf(existing?.address ?: "") }

    // A blank address yields null rather than a validation result, so an empty field shows the
    // neutral border, shows no error text and keeps Save disabled. The address is validated as
    // typed, untrimmed.
    val check = remember(address) {
        if (address.isBlank()) null else BdkWallet.validateAddress(address)
    }
    // Saving needs a label that is not blank after trimming and an address that validates for the
    // current network; WrongNetwork, Malformed or null all keep the button disabled.
    val canSave = label.trim().isNotEmpty() && check == AddressCheck.Valid

    // Save passes the trimmed address but the label exactly as typed; closing the dialog is left
    // to the parent's onSave.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Btn(
                label = "Save",
                onClick = { onSave(address.trim(), label) },
                variant = BtnVariant.Primary,
                size = BtnSize.Sm,
                enabled = canSave,
            )
        },
        dismissButton = {
            Btn(label = "Cancel", onClick = onDismiss, variant = BtnVariant.Ghost, size = BtnSize.Sm)
        },
        title = {
            Text(
                if (existing != null) "Edit address" else "Add saved address",
                color = WalletColors.text, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = geist,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
                // Label field stays editable in both add and edit modes.
                Text("LABEL", color = WalletColors.textFaint, fontSize = 10.sp,
                    fontWeight = FontWeight.Medium, fontFamily = geistMono, letterSpacing = 0.14.em)
                DialogField(value = label, onValueChange = { label = it },
                    placeholder = "Cold storage · steel plate")
                Spacer(Modifier.height(WalletSpace.xs))
                Text("ADDRESS", color = WalletColors.textFaint, fontSize = 10.sp,
                    fontWeight = FontWeight.Medium, fontFamily = geistMono, letterSpacing = 0.14.em)
                // Green for a valid address, red for WrongNetwork or Malformed, and the default
                // border for null (blank input) through the else branch.
                val borderColor = when (check) {
                    AddressCheck.Valid -> WalletColors.pos.copy(alpha = 0.6f)
                    AddressCheck.WrongNetwork, AddressCheck.Malformed -> WalletColors.neg.copy(alpha = 0.6f)
                    else -> WalletColors.borderHi
                }
                // Disabled when editing, so an edit saves the original address with only the label
                // changed.
                DialogField(
                    value = address,
                    onValueChange = { address = it },
                    placeholder = "bcrt1…",
                    mono = true,
                    borderColor = borderColor,
                    enabled = existing == null,    // can't change address on edit; only label
                )
                // Only the two failure results show a message; the text names the network that the
                // current NetworkConfig requires.
                if (check == AddressCheck.WrongNetwork) {
                    Text(
                        "Wrong network — needs a ${NetworkConfig.current.net.displayName} address.",
                        color = WalletColors.neg, fontSize = 12.sp, fontFamily = geist,
                    )
                } else if (check == AddressCheck.Malformed) {
                    Text(
                        "Doesn't parse as a Bitcoin address.",
                        color = WalletColors.neg, fontSize = 12.sp, fontFamily = geist,
                    )
                }
            }
        },
        containerColor = WalletColors.surface,
        titleContentColor = WalletColors.text,
        textContentColor = WalletColors.textMid,
    )
}

/** Single-line bordered field; edits are ignored while it is disabled. */
@Composable
private fun DialogField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    mono: Boolean = false,
    borderColor: Color = WalletColors.borderHi,
    enabled: Boolean = true,
) {
    // The same family is used for the text and the placeholder; mono fields also use 13.sp instead
    // of 15.sp.
    val fontFamily = if (mono) geistMono else geist
    // Edits are blocked twice when disabled: through the enabled flag and through the guard in
    // onValueChange, which drops any change.
    BasicTextField(
        value = value,
        onValueChange = { if (enabled) onValueChange(it) },
        modifier = Modifier
            .fillMaxWidth()
            .background(WalletColors.bg, RoundedCornerShape(WalletRadius.md))
            .border(1.dp, borderColor, RoundedCornerShape(WalletRadius.md))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        enabled = enabled,
        textStyle = TextStyle(
            color = WalletColors.text,
            fontSize = if (mono) 13.sp else 15.sp,
            fontFamily = fontFamily,
        ),
        singleLine = true,
        cursorBrush = SolidColor(WalletColors.accent),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                Text(
                    placeholder,
                    color = WalletColors.textFaint,
                    fontSize = if (mono) 13.sp else 15.sp,
                    fontFamily = fontFamily,
                )
            }
            inner()
        },
    )
}

/** Network name guessed from the address prefix, or null when unknown. */
private fun detectNetwork(addr: String): String? {
    // The address is trimmed and lower-cased before matching, so leading spaces or upper-case
    // bech32 input still match. "bcrt1" and "bc1" differ at the third character, so neither prefix
    // check can claim the other's addresses.
    val a = addr.trim().lowercase()
    return when {
        a.startsWith("bcrt1") -> "regtest"
        a.startsWith("tb1") -> "testnet"
        // Legacy prefixes are single characters: "1…" or "3…" gives mainnet, and this check runs
        // only after the bech32 prefixes have failed.
        a.startsWith("bc1") || a.startsWith("1") || a.startsWith("3") -> "mainnet"
        // Addresses starting with m, n or 2 are reported as testnet. On a network whose name is
        // not "testnet", such an address therefore gets the Warn chip.
        a.startsWith("m") || a.startsWith("n") || a.startsWith("2") -> "testnet"
        else -> null
    }
}

/**
 * Address book — fixed composable pieces of the screen.
 */
object AddressBookScreen {
    /** Accent arrow shown on the "Add manually" entry. */
    val addManuallyIcon: @Composable () -> Unit = {
        Icon(WalletIcons.forward, contentDescription = "Add manually", modifier = Modifier.size(20.dp), tint = WalletColors.accent)
    }

    /** Title of the remove-contact confirmation dialog. */
    val removeDialogTitle: @Composable () -> Unit = {
        Text("Remove from address book?", color = WalletColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist)
    }
}
