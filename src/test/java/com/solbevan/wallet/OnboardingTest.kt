/*
 * Walks onboarding through the UI. It covers the first screen with and without a stored wallet,
 * and unlocking. It creates a wallet whose seed is shown, copied and verified before a PIN is set,
 * refuses a wrong verify word, and restores from a pasted phrase whose checksum is checked first.
 * Seed words and verify positions come from OnboardingSession, and the top-level helpers paste and
 * pasteAndSetPin serve other test classes on Restore.
 */
package com.solbevan.wallet

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.Clipboard
import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.data.SeedVault
import kotlinx.coroutines.runBlocking
import org.bitcoinj.crypto.MnemonicCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.Standins

class OnboardingTest : AppTest() {
    @Test fun opensOnWelcomeWithoutAWallet() {
        launch()
        waitFor("I have a seed phrase")
        assertTrue(shows("Create a new wallet"))
    }

    @Test fun opensOnLockWithAStoredWallet() {
        storedWallet()
        launch()
        // "1" is a PIN keypad key, so its presence means Lock is showing.
        waitFor("1")
        assertTrue(!shows("I have a seed phrase"))
    }

    @Test fun unlocksToHome() {
        unlockedHome()
        assertTrue(shows("Send"))
    }

    @Test fun createsAWalletToHome() {
        val seed = toVerify()
        assertEquals(24, seed.size)
        // Every word must be on screen at once.
        assertTrue(seed.all { shows(it) })
        tapBelow("Copy to clipboard (one-time)")
        // The copy is the 24 words joined by single spaces.
        assertEquals(seed.joinToString(" "), Clipboard.read(app))
        tapBelow("I've written it down")
        waitFor("Verify your phrase")
        // Leaving the seed before its ten seconds are up clears the clipboard then.
        assertTrue(Clipboard.read(app).isNullOrEmpty())
        // The words at the asked positions, as read off the paper.
        OnboardingSession.verifyIndices!!.forEachIndexed { i, idx -> type(i, seed[idx - 1]) }
        tapBelow("Check words")
        tapBelow("Continue")
        waitFor("Set a PIN")
        // Taps 1, 2, 3 and 9, deletes the 9, then taps 4, 5 and 6, so the PIN entered is 123456,
        // equal to PIN; this checks that Delete removes one digit.
        pin("123"); tap("9"); tap("Delete"); pin("456")
        waitFor("Confirm your PIN")
        pin(PIN)
        // Skip declines the biometric offer that follows the confirmed PIN.
        tap("Skip")
        waitFor("Receive", 60_000)
        rule.waitUntil(60_000) { BdkWallet.receiveAddress != null }
        assertTrue(SeedVault.exists())
        // Decrypting the vault with the PIN yields exactly the shown phrase.
        assertEquals(seed.joinToString(" "), runBlocking { SeedVault.unlock(PIN) })
    }

    @Test fun wrongVerifyWordIsRefused() {
        val seed = toVerify()
        tapBelow("I've written it down")
        waitFor("Verify your phrase")
        val idx = OnboardingSession.verifyIndices!!.first()
        // "zoo" is wrong unless the asked word is zoo, in which case "abandon" is used; either way
        // the first answer mismatches.
        type(0, if (seed[idx - 1] == "zoo") "abandon" else "zoo")
        tapBelow("Check words")
        assertTrue(shows("Doesn't match. Check the word number on your paper."))
        // Three positions are asked, and none is accepted.
        assertTrue(shows("0 of 3 words confirmed"))
        assertFalse(shows("Continue"))
    }

    @Test fun restoreRefusesABadChecksumAndFindsTheWalletsCoins() {
        val phrase = newPhrase()
        // The wallet's first address received a block reward before the phone was lost.
        runBlocking { BdkWallet.init(app, phrase) }
        Standins.electrum.mineTo(BdkWallet.receiveAddress!!, 1)
        // Closed so that the restore later opens the wallet anew through the UI.
        BdkWallet.close()
        // 100 further blocks mature the coinbase, so the restored balance reads 50 BTC.
        Standins.electrum.mine(100)
        val words = phrase.split(" ")
        // Its neighbour in the list differs from the last word only in checksum bits.
        val list = MnemonicCode.INSTANCE.wordList
        // For example, a last word at index 2046 becomes index 2047; in a 24-word BIP-39 phrase
        // the last word holds 3 entropy bits and then 8 checksum bits, so bit 0 is a checksum bit.
        val badLast = list[list.indexOf(words.last()) xor 1]
        launch()
        tap("I have a seed phrase")
        paste((words.dropLast(1) + badLast).joinToString(" "))
        tapBelow("Continue")
        assertTrue(shows("Not a valid 24-word seed phrase", substring = true))
        assertTrue(shows("Restore wallet"))
        // After the refusal, the same screen accepts the true phrase and goes on to PIN setup.
        pasteAndSetPin(phrase)
        tap("Skip")
        waitFor("50.00000000", 60_000)
        assertEquals(phrase, runBlocking { SeedVault.unlock(PIN) })
    }

    /** Welcome → create → rules ticked → the seed shown; returns the words. */
    private fun toVerify(): List<String> {
        launch()
        tap("Create a new wallet")
        tapBelow("I understand that if I lose this phrase", substring = true)
        tapBelow("Show my seed phrase")
        waitFor("Your seed phrase")
        // !! fails if the session has not generated the words by now.
        return OnboardingSession.seedWords!!
    }

    private fun type(field: Int, text: String) {
        // field indexes the editable nodes in semantics tree order, so 0 is the first verify slot.
        rule.onAllNodes(hasSetTextAction())[field].performTextInput(text)
        rule.waitForIdle()
    }
}

/** On Restore, as a user: copies [text] to the clipboard and taps Paste. */
fun AppTest.paste(text: String) {
    // Put on the clipboard as plain text, as another app would put it.
    app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("seed", text))
    tap("Paste")
}

/** On Restore: paste [phrase], Continue, set the PIN twice; ends on the fingerprint offer. */
fun AppTest.pasteAndSetPin(phrase: String) {
    paste(phrase)
    tapBelow("Continue")
    waitFor("Set a PIN")
    pin(AppTest.PIN)
    waitFor("Confirm your PIN")
    pin(AppTest.PIN)
    // Ends by waiting for the biometric offer, so callers choose to skip or accept it.
    waitFor("Use biometric to unlock?")
}
