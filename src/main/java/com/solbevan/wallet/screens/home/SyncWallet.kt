/*
 * Private wrapper that performs one BdkWallet.sync and returns when it completes.
 */
package com.solbevan.wallet.screens.home

import com.solbevan.wallet.data.BdkWallet

/**
 * Suspends, so it must be called from a coroutine or another suspend function.
 */
private suspend fun syncWallet() {
    BdkWallet.sync()
}
