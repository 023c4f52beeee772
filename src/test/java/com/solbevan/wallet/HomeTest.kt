/*
 * Covers Home: a coinbase maturing into a spendable balance with its GBP value, the low-disk
 * block, Lock and Wipe, and the Activity filters. The shared helpers tapBelow and fundedHome let
 * other test classes reach controls below the fold and a funded Home. fundedHome mines through
 * Standins.electrum and waits for the synced balance.
 */
package com.solbevan.wallet

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.SeedVault
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowStatFs
import standin.Standins

/** A valid testnet P2WPKH address that is not the wallet's (BIP-173's example). */
const val TESTNET_ADDR = "tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx"

/** Taps a control further down a scrolling screen. */
fun AppTest.tapBelow(text: String, substring: Boolean = false) {
    waitFor(text, substring = substring)
    // performScrollTo brings the node into view first; unlike tap, this matches text only.
    rule.onAllNodes(hasText(text, substring = substring))[0].performScrollTo().performClick()
    rule.waitForIdle()
}

/** Home after a sync that found [coinbases] coinbase payments of 50 BTC, matured by 100 blocks. */
fun AppTest.fundedHome(coinbases: Int = 1) {
    unlockedHome()
    Standins.electrum.mine(1) // confirms what other tests left in the mempool, so coinbases are 50 BTC
    // With the 100 blocks mined after them, each coinbase has 101 confirmations, enough to count
    // as confirmed balance.
    mineToWallet(coinbases)
    Standins.electrum.mine(100)
    tap("Sync now")
    // confirmed is unsigned, so a missing balance defaults to 0u for the comparison.
    rule.waitUntil(60_000) { (BdkWallet.balance?.confirmed ?: 0u) > 0u }
}

class HomeTest : AppTest() {
    @Test fun coinbaseMaturesIntoBalanceWithItsGbpValue() {
        unlockedHome()
        Standins.electrum.mine(1)
        mineToWallet(1)
        tap("Sync now")
        waitFor("+ 50.00000000 BTC maturing (coinbase, 100 conf)", 60_000)
        // Until maturity, the spendable balance reads zero while the coinbase shows as maturing.
        assertTrue(shows("0.00000000"))
        Standins.electrum.mine(100)
        tap("Sync now")
        waitFor("50.00000000", 60_000)
        assertFalse(shows("maturing", substring = true))
        // 50 BTC shown as £2,600,000 means the served price is £52,000 per BTC.
        waitFor("≈ £2,600,000.00 GBP", substring = true)
    }

    @Test fun lowDiskBlocksHomeUntilSpaceIsFreed() {
        ShadowStatFs.registerStats(app.filesDir, 1000, 100, 100) // 100 blocks of 4 KB free
        storedWallet()
        launch()
        pin(PIN)
        waitFor("Your phone is out of space")
        // Home's controls stay hidden while the disk is low.
        assertFalse(shows("Receive"))
        ShadowStatFs.registerStats(app.filesDir, 4_000_000, 2_000_000, 2_000_000)
        tap("I've freed space — retry")
        waitFor("Receive")
    }

    @Test fun lockReturnsToLockAndWipeForgetsTheWallet() {
        unlockedHome()
        tapBelow("Lock")
        waitFor("Unlock your wallet")
        pin(PIN)
        rule.waitUntil(60_000) { BdkWallet.receiveAddress != null }
        tapBelow("Wipe wallet")
        waitFor("I have a seed phrase")
        // A new process reads the vault from disk, which shows that the wipe removed it rather
        // than only leaving the screen.
        relaunch()
        waitFor("I have a seed phrase")
        assertFalse(SeedVault.exists())
    }

    @Test fun activityFiltersShowTheirRowsAndOpenTheDetail() {
        fundedHome(coinbases = 3)
        // Sends 10,000,000 sats (0.1 BTC) at 1 sat/vB, leaving one unconfirmed transaction.
        runBlocking { BdkWallet.sendTo(TESTNET_ADDR, 10_000_000u, 1f) }
        tapBelow("See all →")
        waitFor("Activity")
        fun rows(status: String) = rule.onAllNodes(hasText(status, substring = true)).fetchSemanticsNodes().size
        // Counts are (confirmed, pending): All shows three coinbases and one send; Sent keeps only
        // the send, Received only the coinbases, and Pending only the unconfirmed send.
        assertEquals(3 to 1, rows("confirmed · block") to rows("pending ·"))
        tap("Sent")
        assertEquals(0 to 1, rows("confirmed · block") to rows("pending ·"))
        tap("Received")
        assertEquals(3 to 0, rows("confirmed · block") to rows("pending ·"))
        tap("Pending")
        assertEquals(0 to 1, rows("confirmed · block") to rows("pending ·"))
        tap("pending · waiting for confirmation")
        waitFor("Transaction")
        assertTrue(shows("Unconfirmed (mempool)"))
    }
}
