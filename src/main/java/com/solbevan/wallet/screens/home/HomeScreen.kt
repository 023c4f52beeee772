package com.solbevan.wallet.screens.home

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.data.PriceTicker
import com.solbevan.wallet.data.SyncState
import com.solbevan.wallet.ui.atoms.AppIcon
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.atoms.Icon
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    val context = LocalContext.current
    val balance = BdkWallet.balance
    val txs = BdkWallet.transactions
    val syncState = BdkWallet.syncState
    // Syncs started from callbacks run in this scope, which is cancelled when HomeScreen leaves
    // composition.
    val bgScope = rememberCoroutineScope()
    val lastError = BdkWallet.lastError
    val lastErrorIsClockProblem = BdkWallet.lastErrorIsClockProblem

    // Self-init from the onboarding session if the wallet isn't live yet,
    // then sync. An already-ready wallet is not re-initialised.
    LaunchedEffect(Unit) {
        val seed = OnboardingSession.seedWords
        // With no onboarding seed, nothing here runs: no init, no sync and no price refresh.
        if (seed != null) {
            val mnemonic = seed.joinToString(" ")
            // init and sync run in sequence in one coroutine, so sync starts only after init
            // returns. A wallet that is already ready gets neither call from this effect.
            if (!BdkWallet.isReady()) {
                BdkWallet.init(context, mnemonic)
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
    // A change in hasPending cancels and restarts this effect. When it turns false, the restarted
    // effect returns at once, which also ends any running loop.
    LaunchedEffect(hasPending) {
        if (!hasPending) return@LaunchedEffect
        while (true) {
            // The first sync comes a full 20s after the effect launches, not immediately.
            delay(20_000L)
            // Reads BdkWallet.transactions afresh instead of the captured txs, which keeps the
            // value it had when the effect launched. The check comes before each sync, so the loop
            // stops without an extra sync once everything is confirmed.
            if (BdkWallet.transactions.all { it.confirmationTime != null }) break
            BdkWallet.sync()
        }
    }

    // Show a dedicated modal whenever BdkWallet classifies the last error as a
    // clock problem, with a button that opens the date settings. Once dismissed
    // it stays hidden until the clock problem clears.
    var showWrongClockModal by remember { mutableStateOf(false) }
    // Held only in remember, so the dismissal lasts while HomeScreen stays in composition. On
    // return, a clock problem that is still present shows the modal again.
    var wrongClockModalDismissed by remember { mutableStateOf(false) }
    // Keyed on the flag, so this runs on first composition and on each change, not on every
    // recomposition.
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
    if (showWrongClockModal) {
        // If starting the date settings activity throws, runCatching swallows it. Either way the
        // modal closes and counts as dismissed.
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
        // Evaluated once per composition. The flag stored by markSeen is what keeps the sheet
        // hidden on later visits.
        mutableStateOf(
            com.solbevan.wallet.data.NetworkConfig.current.net ==
                com.solbevan.wallet.data.NetworkConfig.Net.MAINNET &&
            !com.solbevan.wallet.data.OneTimeFlags.isSeen(
                context,
                com.solbevan.wallet.data.OneTimeFlags.Flag.SeenMainnetWelcomeNudge,
            )
        )
    }
    if (showMainnetWelcome) {
        MainnetWelcomeSheet(
            onDismiss = {
                com.solbevan.wallet.data.OneTimeFlags.markSeen(
                    context,
                    com.solbevan.wallet.data.OneTimeFlags.Flag.SeenMainnetWelcomeNudge,
                )
                showMainnetWelcome = false
            },
        )
    }

    // The indicator follows syncState, so it also shows for syncs started by the buttons, the
    // pending loop or the init effect.
    PullToRefreshBox(
        isRefreshing = syncState is SyncState.Syncing,
        onRefresh = { bgScope.launch { BdkWallet.sync() } },
        modifier = Modifier
            .fillMaxSize()
            .background(WalletColors.bg),
    ) {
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
                SyncBadge(syncState)
                IconButton(onClick = onSettings, modifier = Modifier.size(40.dp)) {
                    Icon(AppIcon.Settings, contentDescription = "Settings", tint = WalletColors.textMute)
                }
            }
        }

        // Stale banner — shown when the last sync failed and no sync is
        // running, so the user knows the balance may be out of date.
        if (lastError != null && syncState !is SyncState.Syncing) {
            Spacer(Modifier.height(WalletSpace.sm))
            // How long ago the last successful sync was, from the Synced state.
            val syncedAt = (syncState as? SyncState.Synced)?.atMillis
            // Only the Synced state carries atMillis. Any other state shows "never".
            val staleLabel = when {
                syncedAt == null -> "never"
                else -> {
                    // Integer division truncates. An age of 150_000 ms gives "2 min ago", and
                    // 7_200_000 ms gives "2 h ago". A negative age, with syncedAt ahead of the
                    // clock, falls into "just now".
                    val age = System.currentTimeMillis() - syncedAt
                    when {
                        age < 60_000L -> "just now"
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
                Btn(
                    label = "Retry",
                    onClick = { bgScope.launch { BdkWallet.sync() } },
                    variant = BtnVariant.Ghost,
                    size = BtnSize.Sm,
                )
            }
        }

        Spacer(Modifier.height(WalletSpace.xl))

        BalanceCard(balance, syncing = syncState is SyncState.Syncing)
        Spacer(Modifier.height(WalletSpace.md))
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
        if (com.solbevan.wallet.data.NetworkConfig.current.net ==
            com.solbevan.wallet.data.NetworkConfig.Net.GCC_PREVIEW) {
            AboutGccCard()
            Spacer(Modifier.height(WalletSpace.xl))
        }

        // The last argument is true only in the Synced state, not while syncing or after a
        // failure.
        ActivityList(onTxTap, onReceive, onActivityAll, syncState is SyncState.Synced)

        Spacer(Modifier.height(WalletSpace.xl))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The wallet is closed before onLock runs, so whatever onLock does happens after
            // close.
            Btn(
                label = "Lock",
                onClick = { BdkWallet.close(); onLock() },
                modifier = Modifier.weight(1f),
                variant = BtnVariant.Ghost,
                size = BtnSize.Sm,
            )
            // The wallet is closed before onWipe runs.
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
