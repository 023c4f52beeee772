/*
 * Performs a network switch on BdkWallet for the chosen config and feeds the outcome back into the
 * caller's UI state through three setters.
 */
package com.solbevan.wallet.screens.settings

import android.content.Context

import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.NetworkConfig

internal suspend fun switchNetwork(
    context: Context,
    target: NetworkConfig.Config,
    setError: (String?) -> Unit,
    setSwitching: (Boolean) -> Unit,
    setPending: (NetworkConfig.Config?) -> Unit,
) {
    // A failure is caught and its message, or a fallback text, goes to setError. The two resets
    // below run either way, so the switching state always ends.
    runCatching { BdkWallet.switchNetwork(context, target.net) }
        .onFailure { setError(it.message ?: "Switch failed.") }
    // setError runs only on failure, before these resets; a success leaves the error state as it
    // was.
    setSwitching(false)
    setPending(null)
}
