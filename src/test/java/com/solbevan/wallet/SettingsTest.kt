/*
 * Drives the Settings screen through Compose test actions under Robolectric, one flow per test.
 * Each test starts from an unlocked Home and opens Settings with settings(). It then taps and
 * types as a user would and checks the text on screen, and in a few places the state behind it
 * (NetworkConfig, SeedVault). Dialog text fields are reached by position through dialogField.
 * Steps that check a PIN are given up to 60 seconds, while plain screen changes use waitFor's
 * default.
 */
package com.solbevan.wallet

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.solbevan.wallet.data.NetworkConfig
import com.solbevan.wallet.data.SeedVault
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

// Robolectric lays out a dialog holding a text field wider than 320dp in an endless loop
// (robolectric/robolectric#8460); the address book's and the wipe's dialogs have one. The screen is
// tall enough to show all of Settings: under Robolectric a tap after a swipe only stops the fling.
@Config(qualifiers = "w320dp-h1600dp")
class SettingsTest : AppTest() {
    /**
     * Returns whatever unlockedHome returned, untouched; seedRevealNeedsThePinThenShowsTheWords
     * splits it on spaces as the wallet's words. DANGER ZONE is waited for as the sign that
     * Settings is up, and the tall screen in the config keeps it reachable without a swipe.
     */
    private fun settings(): String = unlockedHome().also { tap("Settings"); waitFor("DANGER ZONE") }

    /**
     * Picks text-input nodes that sit inside a dialog, in tree order: in the address book 0 is the
     * name and 1 the address, and in the wipe dialog 0 is the only field. Requiring a dialog
     * ancestor keeps any field on the screen behind from shifting the indices.
     */
    private fun dialogField(i: Int) = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    @Test fun overviewOpensAndListsTheCoins() {
        settings()
        // A fresh wallet's Settings names the testnet and an empty address book before any coin
        // row is opened.
        assertTrue(shows("testnet") && shows("0 saved recipients"))
        tap("Coins")
        waitFor("Bitcoin")
        assertTrue(shows("ON · default"))
    }

    @Test fun fiveVersionTapsOpenTheDeveloperMenuWhoseLowDiskSwitchBlocksHome() {
        settings()
        // Four taps are one short of the five that the developer section needs, so it must still
        // be hidden here.
        repeat(4) { tap("Version") }
        assertFalse(shows("DEVELOPER (DEBUG)"))
        tap("Version")
        tap("Simulate low disk")
        waitFor("Simulating low disk")
        // Leaving Settings with low disk simulated must replace Home with the out-of-space screen.
        tap("Back")
        waitFor("Your phone is out of space")
    }

    @Test fun networkPickerHasTestnetLiveAndMainnetStaysGated() {
        settings()
        tap("Active network")
        waitFor("Bitcoin testnet")
        assertTrue(shows("live"))
        // Mainnet is absent from the picker, and setting it directly through NetworkConfig.set
        // throws IllegalStateException, so the gate holds below the UI too.
        assertFalse(shows("Bitcoin mainnet"))
        assertThrows(IllegalStateException::class.java) { NetworkConfig.set(app, NetworkConfig.Net.MAINNET) }
    }

    @Test fun changedPinUnlocksAfterRelaunchAndTheOldOneNoLonger() {
        settings()
        tap("Change PIN")
        pin("000000")
        waitFor("Wrong PIN. Try again.", 60_000)
        // The current PIN is typed only once the error text has gone, which is polled for up to 5
        // seconds.
        rule.waitUntil(5_000) { !shows("Wrong PIN. Try again.") }
        pin(PIN)
        waitFor("Pick a new 6-digit PIN.", 60_000)
        // A confirmation that differs (654321, then 111111) goes back to picking a new PIN, so the
        // pair is entered again before Settings returns.
        pin("654321")
        pin("111111")
        waitFor("Pick a new 6-digit PIN.")
        pin("654321")
        pin("654321")
        waitFor("DANGER ZONE", 60_000)
        // After relaunch the old PIN must be refused and the new one must reach Home, so the
        // change outlives a relaunch.
        relaunch()
        pin(PIN)
        waitFor("Wrong PIN", 60_000, substring = true)
        pin("654321")
        waitFor("Receive", 60_000)
    }

    @Test fun fingerprintTurnsOnThroughPinAndPromptAndOffInPlace() {
        settings()
        tap("Biometric unlock")
        pin(PIN)
        waitFor("Confirm with your fingerprint…", 60_000)
        // Robolectric's shadow completes the prompt's current session as a successful scan.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Fingerprint unlocks the wallet. Tap to disable — PIN still works.")
        // Turning the option off asks for neither PIN nor fingerprint: one tap changes the row's
        // text and clears SeedVault's flag.
        tap("Biometric unlock")
        waitFor("Tap to enable. Verifies PIN then takes a fingerprint scan.")
        assertFalse(SeedVault.isBiometricEnabled())
    }

    @Test fun seedRevealNeedsThePinThenShowsTheWords() {
        val phrase = settings()
        tap("Show seed phrase")
        pin("000000")
        waitFor("Wrong PIN or biometric failed. Try again.", 60_000)
        rule.waitUntil(5_000) { !shows("Wrong PIN or biometric failed. Try again.") }
        pin(PIN)
        waitFor("24 WORDS · KEEP PRIVATE", 60_000)
        // Each word is also the assertion message, so a failure names the word that was not shown.
        phrase.split(" ").forEach { assertTrue(it, shows(it)) }
    }

    @Test fun addressBookAddsEditsSearchesDeletesAndRefusesBadAddresses() {
        settings()
        tap("Address book")
        tap("Add manually")
        dialogField(0).performTextInput("Cold wallet")
        dialogField(1).performTextInput("not-an-address")
        // An unparseable address shows the parse error and leaves Save disabled; a mainnet address
        // on this testnet wallet is refused with a wrong-network error instead.
        assertTrue(shows("Doesn't parse as a Bitcoin address."))
        rule.onNode(hasText("Save")).assertIsNotEnabled()
        dialogField(1).performTextReplacement(MAINNET_ADDR)
        assertTrue(shows("Wrong network", substring = true))
        rule.onNode(hasText("Save")).assertIsNotEnabled()
        dialogField(1).performTextReplacement(TESTNET_ADDR)
        tap("Save")
        tap("Add address")
        dialogField(0).performTextInput("Alice")
        dialogField(1).performTextInput(TESTNET_ADDR_2)
        tap("Save")
        // With no dialog open, the search box is the only text field. The query is in capitals, so
        // finding Alice while hiding Cold wallet shows that the search ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("ALICE")
        waitFor("Alice")
        assertFalse(shows("Cold wallet"))
        tap("Edit")
        dialogField(0).performTextReplacement("Alice Smith")
        tap("Save")
        waitFor("Alice Smith")
        // Delete asks for confirmation with Remove; once Alice Smith is gone, the empty result
        // quotes the query as typed, capitals and all.
        tap("Delete")
        tap("Remove")
        waitFor("No matches for \"ALICE\".")
        // Clearing the query lists every entry again, and Cold wallet is still among them.
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        waitFor("Cold wallet")
    }

    @Test fun wipeNeedsTheTypedConfirmationThenLandsOnWelcome() {
        settings()
        tap("Wipe wallet")
        rule.onNode(hasText("Wipe")).assertIsNotEnabled()
        // Outer spaces and this mix of capitals are accepted, so the confirmation check tolerates
        // both; before any typing, Wipe stays disabled.
        dialogField(0).performTextInput(" Wipe Wallet ")
        rule.onNode(hasText("Wipe")).assertIsEnabled()
        tap("Wipe")
        waitFor("I have a seed phrase")
        // The welcome screen is still shown after relaunch, so the wipe outlasts a relaunch.
        relaunch()
        waitFor("I have a seed phrase")
    }

    /**
     * MAINNET_ADDR serves only to trigger the wrong-network error; TESTNET_ADDR_2 is a second
     * valid testnet address, so the book can hold two distinct entries alongside TESTNET_ADDR.
     */
    companion object {
        const val MAINNET_ADDR = "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4"
        const val TESTNET_ADDR_2 = "tb1qrp33g0q5c5txsp9arysrx4k6zdkfs4nce4xj0gdcccefvpysxf3q0sl5k7"
    }
}
