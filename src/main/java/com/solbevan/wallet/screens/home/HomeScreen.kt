/*
 * Draws the wallet's home screen from state read off BdkWallet, PriceTicker, NetworkConfig and
 * OneTimeFlags. HomeScreen first checks free disk space and may hand the whole screen to
 * LowDiskScreen. Otherwise it starts the wallet from the onboarding seed when needed, keeps
 * re-syncing while any transaction is unconfirmed, and can raise a clock dialog or a one-time
 * mainnet sheet. Below a header with SyncBadge it stacks the stale-network banner, BalanceCard,
 * the action buttons, an optional about card and ActivityList, whose rows come from TxRow. Every
 * sync goes through BdkWallet.sync, which is started by the first-launch effect, the pending loop,
 * pull-to-refresh, Retry and Sync now.
 */
package com.solbevan.wallet.screens.home

import android.content.Intent
import android.net.Uri
import android.provider.Settings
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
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
import com.solbevan.wallet.data.DevSettings
import com.solbevan.wallet.data.DiskGuard
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.data.OneTimeFlags
import com.solbevan.wallet.data.PriceTicker
import com.solbevan.wallet.data.SyncState
import com.solbevan.wallet.screens.blockers.LowDiskScreen
import com.solbevan.wallet.ui.atoms.AppIcon
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.atoms.Chip
import com.solbevan.wallet.ui.atoms.ChipTone
import com.solbevan.wallet.ui.atoms.Icon
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.pelrador.Balance
import org.pelrador.TransactionDetails

/**
 * Navigation is left to the caller, and each on* lambda is passed straight through. The exceptions
 * are Lock and Wipe, which close BdkWallet before calling back. onTxTap receives the txid of the
 * tapped row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onReceive: () -> Unit,
    onSend: () -> Unit,
    onSettings: () -> Unit,
    onTxTap: (String) -> Unit,
    onActivityAll: () -> Unit,
    onLock: () -> Unit,
    onWipe: () -> Unit,
) {
    // One context serves the disk check, wallet init, the one-time flag store and the settings and
    // browser intents started below.
    val context = LocalContext.current
    // Low-disk blocker: while free space is under DiskGuard's floor, or the developer flag forces
    // it, Home shows LowDiskScreen instead. Retry bumps diskCheck, which reads the free space again.
    var diskCheck by remember { mutableStateOf(0) }
    // Because remember is keyed on diskCheck, the result is cached between recompositions. Freed
    // space is noticed only after Retry bumps the key.
    val diskLow = remember(diskCheck) { DiskGuard.isLow(context) }
    if (diskLow || DevSettings.simulateLowDisk) {
        LowDiskScreen(onRetry = { diskCheck++ })
        // Returning this early means none of the effects below are registered, so no init, sync or
        // price refresh starts while the blocker is up.
        return
    }
    // These are read on each recomposition of HomeScreen. balance and txs feed the card and the
    // pending check, and syncState feeds the badge, the banner and the buttons.
    val balance = BdkWallet.balance
    val txs = BdkWallet.transactions
    val syncState = BdkWallet.syncState
    // This scope belongs to this composable. Syncs launched from pull, Retry or Sync now are
    // cancelled when Home leaves composition.
    val bgScope = rememberCoroutineScope()
    val lastError = BdkWallet.lastError
    // This flag keys the clock-modal effect below, so the effect re-runs only when the flag flips.
    val lastErrorIsClockProblem = BdkWallet.lastErrorIsClockProblem

    // Self-init from the onboarding session if the wallet isn't live yet,
    // then sync. An already-ready wallet is not re-initialised.
    LaunchedEffect(Unit) {
        // A null seed skips the whole block, including the price refresh, so a launch without seed
        // words only shows what BdkWallet already holds.
        val seed = OnboardingSession.seedWords
        if (seed != null) {
            // The words are joined with single spaces into one mnemonic string, so 12 words become
            // one string with 11 spaces.
            val mnemonic = seed.joinToString(" ")
            // init and sync run in sequence in one coroutine, so sync starts only after init
            // returns. A wallet that is already ready gets neither call from this effect. A failed
            // init leaves its message in lastError for the banner, and sync then does nothing.
            if (!BdkWallet.isReady) {
                // runCatching swallows an exception thrown by init, so the coroutine still reaches
                // sync and the price refresh instead of ending the effect.
                runCatching { BdkWallet.init(context, mnemonic) }
                BdkWallet.sync()
            }
            // Refresh the price as well.
            PriceTicker.refresh()
        }
    }

    // While any tx lacks a confirmation time, re-sync every 20s until every tx
    // is confirmed or the effect is cancelled. Keyed on whether anything is
    // pending so the effect re-launches when that changes.
    val hasPending = txs.any { it.confirmationTime == null }
    // When a sync confirms the last pending tx, hasPending turns false and this coroutine is
    // cancelled. The relaunched effect then returns at once. A new pending tx flips the key back
    // and starts a fresh loop.
    LaunchedEffect(hasPending) {
        if (!hasPending) return@LaunchedEffect
        while (true) {
            // The wait comes before the first check, so a launch never syncs at once. A tx that
            // stays pending for 50 s sees syncs at about 20 s and 40 s.
            delay(20_000L)
            // This reads BdkWallet.transactions fresh rather than txs, because txs keeps the list
            // captured when this effect launched.
            if (BdkWallet.transactions.all { it.confirmationTime != null }) break
            BdkWallet.sync()
        }
    }

    // Show a dedicated modal whenever BdkWallet classifies the last error as a
    // clock problem, with a button that opens the date settings. Once dismissed
    // it stays hidden until the clock problem clears.
    var showWrongClockModal by remember { mutableStateOf(false) }
    var wrongClockModalDismissed by remember { mutableStateOf(false) }
    // Errors that stay classified as clock problems do not reopen the modal, because the key only
    // changes on a transition. Once dismissed, the modal stays down until the flag goes false and
    // then true again.
    LaunchedEffect(lastErrorIsClockProblem) {
        if (lastErrorIsClockProblem && !wrongClockModalDismissed) {
            showWrongClockModal = true
        }
        if (!lastErrorIsClockProblem) {
            // Sync recovered — clear the dismissed flag so the next clock
            // problem fires the modal again.
            wrongClockModalDismissed = false
        }
    }
    // The settings button, the Dismiss button and an outside dismissal all close the modal and set
    // the dismissed flag. The dialog cannot reopen on its own while the same clock problem
    // persists.
    if (showWrongClockModal) {
        WrongClockModal(
            onOpenSettings = {
                runCatching { context.startActivity(Intent(Settings.ACTION_DATE_SETTINGS)) }
                showWrongClockModal = false
                wrongClockModalDismissed = true
            },
            onDismiss = {
                showWrongClockModal = false
                wrongClockModalDismissed = true
            },
        )
    }

    // One-time mainnet welcome nudge, gated by
    // OneTimeFlags.SeenMainnetWelcomeNudge; dismissing persists the flag.
    var showMainnetWelcome by remember {
        // This initial value is computed once when Home enters composition. A later network switch
        // or flag change is seen only when the screen is composed from scratch.
        mutableStateOf(
            NetworkConfig.current.net ==
                NetworkConfig.Net.MAINNET &&
            !OneTimeFlags.isSeen(
                context,
                OneTimeFlags.Flag.SeenMainnetWelcomeNudge,
            )
        )
    }
    // A swipe-down or outside tap reaches the same onDismiss as the button, so the flag is
    // persisted however the sheet is closed.
    if (showMainnetWelcome) {
        MainnetWelcomeSheet(
            onDismiss = {
                OneTimeFlags.markSeen(
                    context,
                    OneTimeFlags.Flag.SeenMainnetWelcomeNudge,
                )
                showMainnetWelcome = false
            },
        )
    }

    // The refresh indicator follows SyncState rather than the launched job. It therefore also
    // spins for syncs started by the effects above.
    PullToRefreshBox(
        isRefreshing = syncState is SyncState.Syncing,
        onRefresh = { bgScope.launch { BdkWallet.sync() } },
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg),
    ) {
        // The vertical scroll gives PullToRefreshBox the nested-scroll events its pull gesture
        // relies on.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(WalletColors.bg)
                .verticalScroll(rememberScrollState())
                .padding(WalletSpace.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        Spacer(Modifier.height(WalletSpace.lg))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Wallet",
                color = WalletColors.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = geist,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge gets the full SyncState and picks its own color and label.
                SyncBadge(syncState)
                IconButton(onClick = onSettings, modifier = Modifier.size(40.dp)) {
                    Icon(AppIcon.Settings, contentDescription = "Settings", tint = WalletColors.textMute)
                }
            }
        }

        // Stale banner — shown when the last sync failed (or the developer flag simulates the
        // network down) and no sync is running, so the user knows the balance may be out of date.
        if ((lastError != null || DevSettings.simulateNetworkDown) && syncState !is SyncState.Syncing) {
            // Because of the syncState check above, the banner disappears as soon as a sync starts
            // and returns only if that sync still leaves an error.
            Spacer(Modifier.height(WalletSpace.sm))
            // How long ago the last successful sync was; it outlives later failed syncs.
            val syncedAt = BdkWallet.lastSyncedAt
            // With no successful sync yet, the label is "never".
            val staleLabel = when {
                syncedAt == null -> "never"
                else -> {
                    // If the device clock moved backwards since the last sync, age can be
                    // negative, and that falls into "just now".
                    val age = System.currentTimeMillis() - syncedAt
                    when {
                        age < 60_000L -> "just now"
                        // Integer division truncates the age. 150_000 ms gives "2 min ago", and
                        // 5_400_000 ms gives "1 h ago" in the next branch.
                        age < 3_600_000L -> "${age / 60_000} min ago"
                        age < 86_400_000L -> "${age / 3_600_000} h ago"
                        else -> "more than a day ago"
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        WalletColors.warn.copy(alpha = 0.06f),
                        RoundedCornerShape(WalletRadius.md),
                    )
                    .border(1.dp, WalletColors.warn.copy(alpha = 0.25f), RoundedCornerShape(WalletRadius.md))
                    .padding(horizontal = WalletSpace.md, vertical = WalletSpace.sm),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "⚠ Can't reach the network",
                        color = WalletColors.warn,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = geist,
                    )
                    Text(
                        text = "Showing balance as of $staleLabel",
                        color = WalletColors.textMute,
                        fontSize = 11.sp,
                        fontFamily = geistMono,
                    )
                }
                // Retry uses the same background scope as pull and Sync now. It can only be tapped
                // while no sync is running, since the banner is hidden during Syncing.
                Btn(
                    label = "Retry",
                    onClick = { bgScope.launch { BdkWallet.sync() } },
                    variant = BtnVariant.Ghost,
                    size = BtnSize.Sm,
                )
            }
        }

        Spacer(Modifier.height(WalletSpace.xl))

        // The balance is null before the wallet has loaded, and BalanceCard then shows every
        // figure as zero.
        BalanceCard(balance, syncing = syncState is SyncState.Syncing)
        Spacer(Modifier.height(WalletSpace.md))
        // Send's enabled check reads BdkWallet.balance again. A null or zero confirmed amount
        // keeps it disabled, so incoming or maturing funds alone do not enable it. Receive is
        // always tappable.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            Btn(
                label = "Receive",
                onClick = onReceive,
                modifier = Modifier.weight(1f),
                variant = BtnVariant.Primary,
                size = BtnSize.Md,
            )
            // Enabled only with a confirmed balance.
            Btn(
                label = "Send",
                onClick = onSend,
                modifier = Modifier.weight(1f),
                variant = BtnVariant.Outline,
                size = BtnSize.Md,
                (BdkWallet.balance?.confirmed ?: 0u) > 0u,
            )
        }
        Spacer(Modifier.height(WalletSpace.md))
        // Sync button: label swaps to "Syncing…" and the button is disabled
        // while a sync is running; tapping starts a sync.
        val isSyncing = syncState is SyncState.Syncing
        Btn(
            label = if (isSyncing) "Syncing…" else "Sync now",
            onClick = { bgScope.launch { BdkWallet.sync() } },
            modifier = Modifier,
            variant = BtnVariant.Secondary,
            size = BtnSize.Md,
            !isSyncing,
            true,
        )
        Spacer(Modifier.height(WalletSpace.xl))

        // About card, shown only on the GCC preview network.
        if (NetworkConfig.current.net ==
            NetworkConfig.Net.GCC_PREVIEW) {
            AboutGccCard()
            Spacer(Modifier.height(WalletSpace.xl))
        }

        // The empty-state call to action needs SyncState.Synced. Before that, an empty list is
        // shown as loading rather than as a wallet without coins.
        ActivityList(onTxTap, onReceive, onActivityAll, syncState is SyncState.Synced)

        Spacer(Modifier.height(WalletSpace.xl))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // close runs before onLock, so whatever the caller shows next starts with the wallet
            // already closed.
            Btn(
                label = "Lock",
                onClick = { BdkWallet.close(); onLock() },
                modifier = Modifier.weight(1f),
                variant = BtnVariant.Ghost,
                size = BtnSize.Sm,
            )
            // The same order applies here: the wallet is closed first, and the wipe itself is left
            // to onWipe.
            Btn(
                label = "Wipe wallet",
                onClick = { BdkWallet.close(); onWipe() },
                modifier = Modifier.weight(1f),
                variant = BtnVariant.Danger,
                size = BtnSize.Sm,
            )
        }
        Spacer(Modifier.height(WalletSpace.xl))
        }
    }
}

// Balance card: the network label, the confirmed amount, the fiat value or preview note,
// and the pending and maturing chips.
@Composable
private fun BalanceCard(balance: Balance?, syncing: Boolean) {
    // Every Balance field goes through toLong, and a null balance counts as zero for the
    // confirmed, pending and immature figures alike.
    val sats = balance?.confirmed?.toLong() ?: 0L
    // Trusted and untrusted pending amounts are merged into one figure. 10_000 plus 5_000 sats
    // gives a chip reading "+ 0.00015000 BTC incoming".
    val pending = (balance?.trustedPending?.toLong() ?: 0L) +
        (balance?.untrustedPending?.toLong() ?: 0L)
    val immature = balance?.immature?.toLong() ?: 0L
    // Sats are divided by 100_000_000 to get whole coins. 150_000 sats becomes 0.0015, which the
    // card prints as 0.00150000.
    val btc = sats / 100_000_000.0

    // On the preview network no fiat value is shown; the card uses a gold
    // treatment and a "no market value" note instead.
    val current = NetworkConfig.current
    // The preview flag switches the background, border, label, unit text and fiat line together.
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
            // Outside preview, the label takes the enum name as is, so REGTEST shows "BTC ·
            // REGTEST". Preview always shows "GCC · PREVIEW" after the star.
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
            // "%.8f" always prints eight decimals, so 1 sat shows as 0.00000001. String.format
            // uses the default locale, so the decimal separator can follow the device settings.
            Text(
                "%.8f".format(btc),
                color = WalletColors.text,
                fontSize = 38.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geistMono,
            )
            // A Spacer with only start padding takes 6dp of width, which is the gap between the
            // amount and the unit.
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
            if (gbpPerBtc != null) {
                // At a price of 50_000 and 0.0015 BTC this gives 75.0. On regtest the line then
                // reads "≈ £75.00 GBP · regtest price (mainnet ref)".
                val gbp = gbpPerBtc * btc
                // The UK currency instance adds the pound sign and two decimal places to the
                // figure.
                val fmt = NumberFormat.getCurrencyInstance(Locale.UK)
                Spacer(Modifier.height(4.dp))
                Text(
                    "≈ " + fmt.format(gbp) + " GBP · ${current.net.name.lowercase()} price (mainnet ref)",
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
        // A chip is drawn only for a positive sum, so a wallet with nothing pending shows no
        // incoming chip.
        if (pending > 0L) {
            Spacer(Modifier.height(6.dp))
            Chip("+ %.8f BTC incoming".format(pending / 100_000_000.0), tone = ChipTone.Warn)
        }
        // Immature funds get their own chip, separate from pending, and are left out of the main
        // confirmed figure.
        if (immature > 0L) {
            Spacer(Modifier.height(6.dp))
            Chip("+ %.8f BTC maturing (coinbase, 100 conf)".format(immature / 100_000_000.0), tone = ChipTone.Warn)
        }
        // This note comes from the syncing argument, which HomeScreen sets from SyncState.Syncing,
        // so it appears and disappears together with the pull indicator.
        if (syncing) {
            Spacer(Modifier.height(WalletSpace.md))
            Text(
                "syncing with ${current.net.name.lowercase()} node…",
                color = WalletColors.textMute,
                fontSize = 11.sp,
                fontFamily = geistMono,
                letterSpacing = 0.04.em,
            )
        }
    }
}

/** Small uppercase status pill with a colored dot: OFFLINE / SYNCING / ONLINE. */
@Composable
private fun SyncBadge(state: SyncState) {
    // The when is an expression over SyncState and covers every case listed. Idle and Failed both
    // read OFFLINE and differ only in color.
    val (color, label) = when (state) {
        SyncState.Idle -> WalletColors.textFaint to "OFFLINE"
        SyncState.Syncing -> WalletColors.warn to "SYNCING"
        SyncState.Failed -> WalletColors.neg to "OFFLINE"
        is SyncState.Synced -> WalletColors.pos to "ONLINE"
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The background is applied before the padding, so the empty Box becomes an 8dp circle,
        // with 4dp on each side.
        Box(
            Modifier
                .padding(end = 0.dp)
                .background(color, CircleShape)
                .padding(4.dp)
        )
        Text(
            label, color = color, fontSize = 10.5.sp, letterSpacing = 0.14.em,
            fontFamily = geistMono, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Shows a message in the negative color on a tinted, bordered, rounded background that fills the
 * width.
 */
@Composable
private fun ErrorCard(message: String) {
    Text(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .background(WalletColors.neg.copy(alpha = 0.06f), RoundedCornerShape(WalletRadius.md))
            .border(1.dp, WalletColors.neg.copy(alpha = 0.3f), RoundedCornerShape(WalletRadius.md))
            .padding(WalletSpace.md),
        color = WalletColors.neg,
        fontSize = 13.sp,
        fontFamily = geist,
    )
}

// Activity section of the home screen: its header, pending notice,
// transaction rows and "see all" link.
@Composable
private fun ActivityList(
    onTxClick: (String) -> Unit,
    onReceiveClick: () -> Unit = {},
    onSeeAllClick: () -> Unit = {},
    showEmptyReceiveCta: Boolean = false,
) {
    // Re-read on each recomposition so newly-synced txs show up.
    val txs = BdkWallet.transactions
    // There are three outcomes. With no txs, the list shows the receive call to action or a
    // loading line. Otherwise it shows an optional pending banner, a capped feed and a link to the
    // full list.
    Column(Modifier.fillMaxWidth()) {
        // ALL CAPS Geist Mono letter-spaced overline.
        Text(
            "ACTIVITY",
            color = WalletColors.textFaint,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = geistMono,
            letterSpacing = 0.14.em,
        )
        Spacer(Modifier.height(WalletSpace.sm))
        // The call-to-action branch is checked first. With an empty list and no Synced state, the
        // loading text is shown instead.
        if (txs.isEmpty() && showEmptyReceiveCta) {
            EmptyHomeReceiveCta(onReceiveClick)
        } else if (txs.isEmpty()) {
            Text(
                "Loading transactions…",
                color = WalletColors.textFaint,
                fontSize = 12.sp,
                fontFamily = geistMono,
            )
        } else {
            // Banner shown while any tx hasn't confirmed yet. On regtest
            // new blocks need to be mined explicitly.
            val unconfirmed = txs.filter { it.confirmationTime == null }
            // Regtest changes the banner title and swaps the block-time explanation for mining
            // instructions.
            val isRegtest = NetworkConfig.current.net == NetworkConfig.Net.REGTEST
            // The banner appears as soon as any listed tx lacks a confirmation time. This matches
            // the condition that drives HomeScreen's 20-second sync loop.
            if (unconfirmed.isNotEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(WalletColors.warn.copy(alpha = 0.08f), RoundedCornerShape(WalletRadius.md))
                        .border(1.dp, WalletColors.warn.copy(alpha = 0.35f), RoundedCornerShape(WalletRadius.md))
                        .padding(WalletSpace.md),
                ) {
                    // All-caps mono label above, prose below.
                    Text(
                        if (isRegtest) "PENDING — REGTEST NEEDS A BLOCK"
                        else "PENDING — WAITING FOR THE NEXT BLOCK",
                        color = WalletColors.warn,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = geistMono,
                        letterSpacing = 0.14.em,
                    )
                    Spacer(Modifier.height(WalletSpace.xs))
                    if (isRegtest) {
                        Text(
                            "On regtest-host.example, run:\n" +
                            "  cd ~/projects/getcrypto/wallet/regtest\n" +
                            "  make mine N=1",
                            color = WalletColors.textMute,
                            fontSize = 11.sp,
                            fontFamily = geistMono,
                            lineHeight = 16.sp,
                        )
                    } else {
                        Text(
                            "Bitcoin blocks land ~every 10 min. " +
                            "Transactions confirm with 1 block. " +
                            "Until then, wallet auto-syncs every 20s.",
                            color = WalletColors.textMute,
                            fontSize = 12.sp,
                            fontFamily = geist,
                            lineHeight = 17.sp,
                        )
                    }
                    Spacer(Modifier.height(WalletSpace.xs))
                    Text(
                        "Wallet auto-syncs every 20s while anything is pending.",
                        color = WalletColors.textFaint,
                        fontSize = 11.sp,
                        fontFamily = geist,
                    )
                }
                Spacer(Modifier.height(WalletSpace.sm))
            }
            // Single hairline container around the whole feed; rows are
            // separated by 1dp gaps.
            val previewLimit = 10
            // Rows are spaced 1dp apart inside a single bordered container.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(WalletColors.surface, RoundedCornerShape(WalletRadius.lg))
                    .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.lg)),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                // Preview: show the first 10 on Home; user taps "See all"
                // for the full set.
                for (tx in txs.take(previewLimit)) {
                    // Each row reports only its txid to the caller; the TransactionDetails object
                    // stays here.
                    TxRow(tx, onClick = { onTxClick(tx.txid) })
                }
            }
            // More than 10 txs adds a count and a link. With 25 txs it reads "Showing 10 of 25."
            if (txs.size > previewLimit) {
                Spacer(Modifier.height(WalletSpace.sm))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Showing $previewLimit of ${txs.size}.",
                        color = WalletColors.textFaint,
                        fontSize = 11.sp,
                        fontFamily = geist,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        "See all →",
                        color = WalletColors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = geist,
                        modifier = Modifier
                            .clickable { onSeeAllClick() }
                            .padding(WalletSpace.xs),
                    )
                }
            } else if (txs.size in 4..previewLimit) {
                // Even under the cap, offer a right-aligned link to the
                // full list.
                Spacer(Modifier.height(WalletSpace.sm))
                // With 4 to 10 txs only the link is shown, and with 1 to 3 txs no link appears at
                // all.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.weight(1f))
                    Text(
                        "See all →",
                        color = WalletColors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = geist,
                        modifier = Modifier
                            .clickable { onSeeAllClick() }
                            .padding(WalletSpace.xs),
                    )
                }
            }
        }
    }

}

// The click handler for a transaction row,
// and the bottom sheet that welcomes the user to mainnet with three habits.

private fun activityListItemClick(onOpenTransactionDetail: (String) -> Unit, details: TransactionDetails) =
    onOpenTransactionDetail(details.txid)

/**
 * Welcome sheet for mainnet users. Pushes three habits:
 * test-send small, move the seed phrase to a steel plate, verify APK sha256.
 * Each habit opens its guide in the browser; failures to launch are ignored.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainnetWelcomeSheet(onDismiss: () -> Unit) {
    // The context is used only to start the browser intents behind the habit links.
    val context = LocalContext.current
    // skipPartiallyExpanded opens the sheet at full height, skipping the half-expanded stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = WalletColors.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = WalletSpace.lg)
                .padding(bottom = WalletSpace.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Welcome to mainnet",
                color = WalletColors.text,
                fontFamily = geist,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                "You're now on Bitcoin mainnet. Real money. Three habits to start:",
                color = WalletColors.textMid,
                fontFamily = geist,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )

            Spacer(Modifier.height(WalletSpace.lg))
            // runCatching swallows a startActivity failure, such as no app that can handle the
            // view intent, and the sheet stays open.
            MainnetHabitRow(
                title = "Send 0.0001 BTC to yourself first",
                body = "Get used to the flow before doing a real one.",
                cta = "Show me how",
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://walletsite.example/docs/wallet/test-send"))
                        )
                    }
                },
            )
            Spacer(Modifier.height(WalletSpace.md))
            MainnetHabitRow(
                title = "Move your seed phrase to a steel plate",
                body = "Do this before you hold more than £100. Paper rots, fades, burns.",
                cta = "Read the guide",
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://walletsite.example/blog/security/seed-storage"))
                        )
                    }
                },
            )
            Spacer(Modifier.height(WalletSpace.md))
            MainnetHabitRow(
                title = "Verify your downloads",
                body = "Check the APK sha256 matches the one published on the wallets page.",
                cta = "How to verify",
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://walletsite.example/wallets#verify"),
                            )
                        )
                    }
                },
            )

            Spacer(Modifier.height(WalletSpace.xl))
            // This button calls the same onDismiss as a swipe-down, so HomeScreen persists the
            // seen flag either way.
            Btn(
                label = "Got it · let's go",
                onClick = onDismiss,
                variant = BtnVariant.Primary,
                size = BtnSize.Md,
                fullWidth = true,
            )
        }
    }
}

// The "About GCC" card and its pool and whitepaper buttons.
@Composable
private fun AboutGccCard() {
    // The context is used only to open the two browser links below.
    val context = LocalContext.current
    // HomeScreen places this card only on the GCC preview network, between the buttons and the
    // activity list.
    Column(
        Modifier
            .fillMaxWidth()
            .background(WalletColors.gold.copy(alpha = 0.06f), RoundedCornerShape(WalletRadius.lg))
            .border(1.dp, WalletColors.gold.copy(alpha = 0.4f), RoundedCornerShape(WalletRadius.lg))
            .padding(WalletSpace.lg)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "\u2605",
                color = WalletColors.gold,
                fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = geist
            )
            Text(
                "ABOUT GET CRYPTO COIN",
                color = WalletColors.gold,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = geistMono,
                letterSpacing = 0.14.em
            )
        }
        Spacer(Modifier.height(WalletSpace.sm))
        Text(
            "A small, honest coin for everyday people.",
            color = WalletColors.textMid,
            fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = geist
        )
        Spacer(Modifier.height(WalletSpace.md))
        // The facts are fixed strings passed to GccFact; nothing here reads chain data.
        GccFact("Block time", "60 seconds")
        GccFact("Block reward", "50 GCC (halves every 4 years)")
        GccFact("Total supply", "100 million GCC (capped)")
        GccFact("Premine", "0")
        GccFact("Operator", "Jordan \u00b7 UK")
        GccFact("Status", "Pre-mainnet \u2014 visual preview running on Bitcoin regtest")
        Spacer(Modifier.height(WalletSpace.md))
        Row(horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
            // Failures to open the browser are ignored
            Btn(
                "Whitepaper",
                {
                    // As in the mainnet sheet, runCatching drops a failed startActivity, so the
                    // tap does nothing visible.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://gcc-wallet.example/gcc")))
                    }
                },
                Modifier.weight(1f),
                BtnVariant.Outline,
                BtnSize.Sm
            )
            Btn(
                "Pool stats",
                {
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://gcc-wallet.example/pool")))
                    }
                },
                Modifier.weight(1f),
                BtnVariant.Outline,
                BtnSize.Sm
            )
        }
    }
}

// Home screen composables: a fact row with a label and a value, a dialog for a wrong device
// clock, and the call to action shown when the wallet has no coins yet.

@Composable
private fun GccFact(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right edge of the
    // full-width row.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = WalletColors.textFaint,
            fontSize = 11.sp,
            fontFamily = geistMono,
        )
        Text(
            value,
            color = WalletColors.text,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = geistMono,
        )
    }
    // The trailing spacer gives each fact 4dp below it, which is the gap between consecutive
    // facts.
    Spacer(Modifier.height(4.dp))
}

// Dialog shown when the device clock looks wrong; offers to open the phone settings.
@Composable
private fun WrongClockModal(
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest is the same lambda as the Dismiss button. A back press or outside tap
    // therefore also sets HomeScreen's dismissed flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Btn("Open phone settings", onOpenSettings, variant = BtnVariant.Primary, size = BtnSize.Sm) },
        dismissButton = { Btn("Dismiss", onDismiss, variant = BtnVariant.Ghost, size = BtnSize.Sm) },
        title = { Text("Check your phone's clock") },
        text = {
            Text(
                "Your phone's date and time look wrong. Set them to automatic in the phone settings."
            )
        },
        containerColor = WalletColors.surface,
        titleContentColor = WalletColors.text,
        textContentColor = WalletColors.textMid,
    )
}

/**
 * Shown by ActivityList only when the list is empty and the sync state is Synced; the button calls
 * the callback passed in by HomeScreen.
 */
@Composable
private fun EmptyHomeReceiveCta(onShowReceive: () -> Unit) {
    // The network check selects which funding hint the helper text below shows.
    val regtest = NetworkConfig.current.net ==
        NetworkConfig.Net.REGTEST
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(72.dp)
                .background(
                    WalletColors.accent.copy(alpha = 0.12f),
                    RoundedCornerShape(
                        WalletRadius.lg
                    ),
                )
                .border(
                    1.dp,
                    WalletColors.accent.copy(alpha = 0.35f),
                    RoundedCornerShape(
                        WalletRadius.lg
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The fully qualified Material Icon is used because the plain name Icon here refers to
            // the imported atoms Icon, which takes an AppIcon.
            androidx.compose.material3.Icon(
                WalletIcons.scan,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = WalletColors.accent,
            )
        }
        Spacer(
            Modifier.height(WalletSpace.md)
        )
        Text(
            "Receive your first coins",
            color = WalletColors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = geist,
        )
        Spacer(
            Modifier.height(WalletSpace.sm)
        )
        Text(
            // Network-aware helper text: on regtest the wallet is funded via `make fund`,
            // otherwise from a peer send or a public faucet.
            if (regtest) {
                "Tap Receive to show your QR. Ask someone to send Bitcoin to it, or " +
                    "fund a regtest wallet with `make fund A=<your-address>`."
            } else {
                "Tap Receive to show your QR. Ask someone to send Bitcoin to it, or " +
                    "get testnet coins from a public faucet (e.g. coinfaucet.eu)."
            },
            color = WalletColors.textMute,
            fontSize = 13.sp,
            fontFamily = geist,
            lineHeight = 19.sp,
        )
        Spacer(
            Modifier.height(WalletSpace.lg)
        )
        // fullWidth stretches the button across the centered column, which is the only full-width
        // element in this block.
        Btn(
            "Show my receive QR",
            onShowReceive,
            variant = BtnVariant.Primary,
            size = BtnSize.Md,
            fullWidth = true,
        )
    }
}

/**
 * TxRow is internal, so it is visible to the rest of the module and not only to this file. Its
 * rows depend only on the passed TransactionDetails and the current network.
 */
@Composable
internal fun TxRow(d: TransactionDetails, onClick: () -> Unit) {
    // Net = sats received to us minus sats we spent from us.
    val net = d.received.toLong() - d.sent.toLong()
    // A tx is pending exactly when confirmationTime is null. The same test is used by HomeScreen's
    // sync loop and ActivityList's banner.
    val isPending = d.confirmationTime == null
    // A net of zero counts as incoming. Outgoing amounts get the typographic minus sign, not an
    // ASCII hyphen.
    val sign = if (net >= 0) "+" else "−"
    // With received 50_000 and sent 120_000 sats, net is −70_000 and the row reads "−0.00070000
    // BTC".
    val amt = abs(net) / 1e8
    // Zero and incoming amounts use the positive color, and outgoing ones keep the normal text
    // color.
    val amtColor = if (net >= 0) WalletColors.pos else WalletColors.text
    // Only the unit label changes on the preview network; the figure is still sats divided by 1e8.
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
            // The mask keeps the low 32 bits of the height, so the printed block number is never
            // negative.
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
        // The first 8 and last 6 characters of the txid are joined by an ellipsis, so a
        // 64-character id shows as 15 characters.
        val shortId = d.txid.take(8) + "…" + d.txid.takeLast(6)
        Text(text = shortId, color = WalletColors.textFaint, fontSize = 10.sp, fontFamily = geistMono)
    }
}

// The MainnetHabitRow composable lays out a check mark, a title, a muted subtitle
// and a tappable action label.
@Composable
private fun MainnetHabitRow(
    title: String,
    body: String,
    cta: String,
    onClick: () -> Unit
) {
    // Only the call-to-action text is clickable; the check mark, title and body do not respond to
    // taps.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "\u2713",
                color = WalletColors.pos,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = geist
            )
            Column {
                Text(
                    title,
                    color = WalletColors.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = geist
                )
                Text(
                    body,
                    color = WalletColors.textMute,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    fontFamily = geist
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    cta,
                    modifier = Modifier.clickable(onClick = onClick),
                    color = WalletColors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = geist
                )
            }
        }
    }
}
