/*
 * Renders a transaction's detail screen, reading the transaction id from the back stack entry's
 * arguments.
 */
package com.solbevan.wallet.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solbevan.wallet.screens.activity.TxDetailScreen

internal class TxDetailDestination (private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no arguments bundle or no "txid" key, an empty string is passed instead of null.
        val txid = entry.arguments?.getString("txid").orEmpty()
        TxDetailScreen(txid = txid, onBack = { navController.popBackStack() })
    }
}
