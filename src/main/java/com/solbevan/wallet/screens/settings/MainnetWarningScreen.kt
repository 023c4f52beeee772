/*
 * Builds the confirmation screen that moves the wallet from its current network to mainnet. The
 * switch is gated three ways: the acknowledgment checkbox, a live probe of a local SOCKS port that
 * runs every three seconds, and a five-second press-and-hold on the switch bar. The checkbox
 * state, the probe result and the in-flight flag combine into canHold, which decides whether the
 * hold gesture is installed and how the bar and its label look. A finished hold can ask for a
 * fresh biometric confirmation. It then calls BdkWallet.switchNetwork and reports success through
 * onSwitched, or shows the error message on the screen.
 */
package com.solbevan.wallet.screens.settings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.Biometrics
import com.solbevan.wallet.data.NetworkConfig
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
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MainnetWarningScreen(
    onBack: () -> Unit,
    onSwitched: () -> Unit,
) {
    val context = LocalContext.current
    // Null when the hosting context is not a FragmentActivity; in that case the biometric step in
    // tryHoldComplete is skipped entirely.
    val activity = context as? FragmentActivity
    val scope = rememberCoroutineScope()

    var checked by remember { mutableStateOf(false) }
    // Result of the most recent socket probe; it starts false, so the hold stays disabled until
    // the first probe succeeds.
    var orbotOk by remember { mutableStateOf(false) }
    // Raw hold fraction from 0 to 1, written by the hold loop and reset to 0 on early release,
    // failed authentication or a failed switch.
    var holdProgress by remember { mutableStateOf(0f) }
    // True only while switchNetwork runs; it removes the hold gesture through canHold and shows
    // the "Switching…" label.
    var switching by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Probe Orbot every 3s while the screen is up.
    LaunchedEffect(Unit) {
        // The loop is keyed on Unit, so it starts once per composition and is cancelled when the
        // screen leaves composition, which ends the polling.
        while (isActive) {
            // The connect call blocks, so it runs on the IO dispatcher. Any exception, including a
            // refused connection or the 500 ms timeout, is caught by runCatching and becomes
            // false.
            orbotOk = withContext(Dispatchers.IO) { runCatching {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", 9050), 500); true }
            }.getOrDefault(false) }
            delay(3000)
        }
    }

    // All three conditions must hold. Unticking the box or losing the proxy mid-screen disables
    // the bar on the next recomposition.
    val canHold = checked && orbotOk && !switching
    val holdMs = 5_000L
    // Smooths the 50 ms steps of holdProgress for the fill bar and the label, so both read a value
    // that may trail the raw progress slightly.
    val animProgress by animateFloatAsState(
        targetValue = holdProgress,
        animationSpec = tween(50),
        label = "hold-progress",
    )

    // Runs inside the hold job after progress reaches 1, so a finished hold always leads either to
    // a switch attempt or to a reset.
    suspend fun tryHoldComplete() {
        // Fresh biometric prompt at the moment of switch.
        if (activity != null && SeedVault.isBiometricEnabled()) {
            val cipher = SeedVault.biometricDecryptCipher()
            if (cipher != null) {
                val authed = Biometrics.authoriseCipher(
                    activity = activity,
                    title = "Switch to mainnet",
                    subtitle = "Authenticate to confirm",
                    negativeButton = "Cancel",
                    cipher = cipher,
                )
                // A null result counts as a cancelled or failed authentication: the bar empties
                // and no switch is attempted.
                if (authed == null) {
                    holdProgress = 0f
                    return
                }
            }
        }
        // Set before the call so that canHold turns false and the bar cannot be held again while
        // the switch runs.
        switching = true
        runCatching {
            BdkWallet.switchNetwork(context, NetworkConfig.Net.MAINNET)
        }.onSuccess {
            switching = false
            onSwitched()
        }.onFailure { e ->
            switching = false
            holdProgress = 0f
            // Falls back to a fixed message when the exception has no text, so a failure is never
            // silent.
            errorMsg = e.message ?: "Switch failed."
        }
    }

    // Hold phase: progress fills while pressed; an early or cancelled release
    // stops the job and resets the progress.
    fun Modifier.holdToSwitch(): Modifier = this.pointerInput(canHold) {
        // The modifier is keyed on canHold, so the gesture block restarts whenever eligibility
        // changes. When canHold is false, no press handling is installed.
        if (!canHold) return@pointerInput
        detectTapGestures(
            onPress = {
                val job = scope.launch {
                    val started = System.currentTimeMillis()
                    while (true) {
                        val delta = System.currentTimeMillis() - started
                        // Progress is based on wall-clock time, not on the number of ticks. For
                        // example, a delta of 2,500 ms gives 2500 / 5000 = 0.5, and anything from
                        // 5,000 ms upward is capped at 1.
                        holdProgress = (delta.toFloat() / holdMs).coerceAtMost(1f)
                        if (holdProgress >= 1f) break
                        delay(50)
                    }
                    // Reached only after a full five-second hold, because a premature release
                    // cancels the job during its delay.
                    tryHoldComplete()
                }
                val released = tryAwaitRelease()
                if (!released || holdProgress < 1f) {
                    // Cancelling on a release before progress reaches 1 stops the switch from
                    // starting. After a full hold the job is left running, so letting go does not
                    // abort authentication or the switch.
                    job.cancel()
                    holdProgress = 0f
                }
            },
        )
    }

    // The page scrolls vertically so the warning, status rows and buttons stay reachable on short
    // screens.
    Column(
        Modifier
            .fillMaxSize()
            .background(WalletColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = WalletSpace.lg)
            .padding(bottom = WalletSpace.xxl),
    ) {
        WalletAppBar("Switch to mainnet", onBack = onBack)
        Spacer(Modifier.height(WalletSpace.md))

        Column(
            Modifier.fillMaxWidth()
                .background(WalletColors.neg.copy(alpha = 0.08f), RoundedCornerShape(WalletRadius.lg))
                .border(1.dp, WalletColors.neg.copy(alpha = 0.45f), RoundedCornerShape(WalletRadius.lg))
                .padding(WalletSpace.lg)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
                Icon(WalletIcons.warning, null, Modifier.size(28.dp), tint = WalletColors.neg)
                Text("REAL BITCOIN, REAL MONEY", color = WalletColors.neg, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = geistMono, letterSpacing = 0.14.em)
            }
            Spacer(Modifier.height(WalletSpace.sm))
            Text(
                "Mainnet uses real Bitcoin. Sends cannot be undone. Anyone who reads your 24 words can spend " +
                    "everything. There is no recovery email, no support team, no helpdesk.\n\n" +
                    "If you're not 100% sure what you're doing, switch back to testnet and practice there first.",
                color = WalletColors.textMid, fontSize = 13.sp, fontFamily = geist, lineHeight = 19.sp,
            )
        }
        Spacer(Modifier.height(WalletSpace.lg))

        // Orbot status
        Row(
            Modifier.fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.md))
                .border(1.dp, (if (orbotOk) WalletColors.pos else WalletColors.neg).copy(alpha = 0.4f),
                    RoundedCornerShape(WalletRadius.md))
                .padding(WalletSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon colour, border, title, hint and chip all follow orbotOk, so they flip
            // together on each three-second probe.
            Icon(WalletIcons.shield, null, Modifier.size(20.dp),
                tint = if (orbotOk) WalletColors.pos else WalletColors.neg)
            Spacer(Modifier.size(WalletSpace.sm))
            Column(Modifier.weight(1f)) {
                Text(
                    if (orbotOk) "Orbot detected" else "Orbot not running",
                    color = WalletColors.text, fontSize = 14.sp, fontFamily = geist, fontWeight = FontWeight.Medium,
                )
                Text(
                    if (orbotOk) "SOCKS5 on 127.0.0.1:9050 — all mainnet traffic will route through Tor."
                    else "Install Orbot from Play Store + tap Start, then come back. Mainnet requires Tor.",
                    color = WalletColors.textMute, fontSize = 12.sp, fontFamily = geist, lineHeight = 16.sp,
                )
            }
            // Shows ON or OFF as a compact duplicate of the probe result.
            Chip(if (orbotOk) "ON" else "OFF", tone = if (orbotOk) ChipTone.Pos else ChipTone.Neg)
        }
        Spacer(Modifier.height(WalletSpace.lg))

        // Acknowledgment
        Row(
            Modifier.fillMaxWidth()
                .background(WalletColors.surface, RoundedCornerShape(WalletRadius.md))
                .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.md))
                .padding(WalletSpace.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Ticking the box is one of the three inputs to canHold; clearing it again disables
            // the bar straight away.
            Checkbox(
                checked = checked,
                onCheckedChange = { checked = it },
                colors = CheckboxDefaults.colors(
                    checkedColor = WalletColors.accent,
                    uncheckedColor = WalletColors.borderHi,
                ),
            )
            Spacer(Modifier.size(WalletSpace.xs))
            Text(
                "I understand mainnet uses real Bitcoin. I have written down my 24-word seed and stored it " +
                    "somewhere safe. I accept full responsibility for any sends.",
                color = WalletColors.textMid, fontSize = 13.sp, fontFamily = geist, lineHeight = 19.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        Spacer(Modifier.height(WalletSpace.lg))

        // Hold-to-switch
        val stateLabel = when {
            // Checked first, because canHold is also false while switching and that case needs its
            // own label.
            switching -> "Switching…"
            // Names the first unmet requirement, checking the box before the proxy.
            !canHold -> when {
                !checked -> "Tick the box first"
                !orbotOk -> "Start Orbot first"
                else -> "Wait…"
            }
            // Seconds are derived from the animated fraction. For example, animProgress 0.62 × 5 =
            // 3.1, truncated to 3, gives "3/5s".
            animProgress > 0f -> "Keep holding… ${(animProgress * (holdMs / 1000)).toInt()}/${holdMs / 1000}s"
            else -> "Hold to switch to mainnet"
        }
        // This whole bar is the hold target; holdToSwitch is attached last so the press area
        // covers its full background and border.
        Box(
            Modifier.fillMaxWidth().height(56.dp)
                .background(
                    if (canHold) WalletColors.neg.copy(alpha = 0.18f) else WalletColors.surface,
                    RoundedCornerShape(WalletRadius.lg),
                )
                .border(
                    1.dp,
                    if (canHold) WalletColors.neg else WalletColors.border,
                    RoundedCornerShape(WalletRadius.lg),
                )
                .holdToSwitch(),
            contentAlignment = Alignment.Center,
        ) {
            if (animProgress > 0f) {
                // The fill's width is the animated fraction of the bar, so 0.5 fills half. It is
                // drawn before the label so the text sits on top of it.
                Box(
                    Modifier.fillMaxHeight()
                        .fillMaxWidth(animProgress)
                        .background(WalletColors.neg.copy(alpha = 0.45f), RoundedCornerShape(WalletRadius.lg)),
                    contentAlignment = Alignment.CenterStart,
                ) {}
            }
            Text(stateLabel, color = if (canHold) WalletColors.neg else WalletColors.textMute,
                fontSize = 14.sp, fontFamily = geist, fontWeight = FontWeight.SemiBold)
        }

        // The error stays visible until a later failure replaces it; a new hold or a successful
        // switch does not clear it.
        errorMsg?.let {
            Spacer(Modifier.height(WalletSpace.sm))
            Text(it, color = WalletColors.neg, fontSize = 12.sp, fontFamily = geist)
        }

        Spacer(Modifier.height(WalletSpace.lg))
        // The network name comes from NetworkConfig.current when the screen is composed, and
        // Cancel leaves through the same onBack as the app bar.
        Btn("Cancel — keep me on ${NetworkConfig.current.net.displayName}",
            onClick = onBack, variant = BtnVariant.Ghost, size = BtnSize.Md, fullWidth = true)
    }
}
