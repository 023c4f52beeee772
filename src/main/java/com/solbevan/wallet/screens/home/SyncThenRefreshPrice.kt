/*
 * Syncs the wallet, then refreshes prices with refresh(true), all inside one suspend call that
 * returns after both.
 */
package com.solbevan.wallet.screens.home

import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.PriceTicker

/**
 * Wallet sync finishes before the price refresh starts, never concurrently.
 */
private suspend fun syncThenRefreshPrice() {
    BdkWallet.sync()
    PriceTicker.refresh(true)
}
