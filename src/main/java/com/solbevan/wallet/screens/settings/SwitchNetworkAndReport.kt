package com.solbevan.wallet.screens.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.NetworkConfig

private suspend fun switchNetworkAndReport(
    ctx: Context,
    target: NetworkConfig.Config,
    switchError: MutableState<String?>,
    switching: MutableState<Boolean>,
    pendingSwitch: MutableState<NetworkConfig.Config?>,
) {
    // A failure is caught and its message, or a fallback text, goes to switchError. The two resets
    // below run either way, so the switching state always ends.
    runCatching { BdkWallet.switchNetwork(ctx, target.net) }
        .onFailure { switchError.value = it.message ?: "Switch failed." }
    switching.value = false
    pendingSwitch.value = null
}
