/*
 * Runs a single BdkWallet.sync; the caller resumes once it completes.
 */
package com.solbevan.wallet.screens.home

import com.solbevan.wallet.data.BdkWallet

/**
 * Syncs the wallet only; prices are not refreshed here.
 */
private suspend fun syncWalletOnly() {
    BdkWallet.sync()
}
