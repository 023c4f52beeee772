/*
 * Root composable that creates one remembered NavController and hands it to WalletNavHost, which
 * draws every screen.
 */
package com.solbevan.wallet

import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController
import com.solbevan.wallet.nav.WalletNavHost

/** The app's root composable: one NavController for the whole screen graph. */
@Composable
fun WalletApp() {
    WalletNavHost(rememberNavController())
}
