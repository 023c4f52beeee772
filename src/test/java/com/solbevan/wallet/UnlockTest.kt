/*
 * Checks the PIN lockout and wipe policy and fingerprint unlock from the unlock screen, combining
 * UI steps with direct reads of PinPolicy, SeedVault and BdkWallet. wrongPin enters a fixed wrong
 * PIN and waits for the message. answerPrompt waits for Robolectric's BiometricPrompt shadow to
 * hold a session before answering it. home waits until Home is shown and the wallet has a receive
 * address.
 */
package com.solbevan.wallet

import android.content.Context
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.PinPolicy
import com.solbevan.wallet.data.SeedVault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt

class UnlockTest : AppTest() {
    @Test fun wrongPinIsCountedThenTheRightOneUnlocks() {
        storedWallet()
        launch()
        // The first failure leaves four attempts, so the fifth is the one that locks.
        wrongPin("Wrong PIN. 4 attempts before lockout.")
        pin(PIN)
        waitFor("Receive", 60_000)
        assertEquals(0, PinPolicy.consecutiveFails(app))
    }

    @Test fun fifthFailureLocksOutAndRefusesThePin() {
        storedWallet()
        launch()
        (4 downTo 1).forEach { wrongPin("Wrong PIN. $it attempt") }
        // The fifth failure shows the lockout and a hint of how it grows.
        wrongPin("Locked for")
        assertTrue(shows("Lockout grows: 10 fails = 5-minute lockout."))
        // The right PIN is ignored during the lockout: three seconds later the unlock screen is
        // still up, and the count stays at 5 rather than resetting.
        pin(PIN)
        Thread.sleep(3_000)
        assertTrue(shows("Unlock your wallet"))
        assertFalse(shows("Receive"))
        assertEquals(5, PinPolicy.consecutiveFails(app))
    }

    @Test fun lockoutsGrowAndTheTwentiethFailureWipes() {
        // lockoutFor by failure count: none at 1 to 4, 30 s from 5, 5 min from 10, 1 h from 15
        // through 19, and null again at 20, where the wallet is wiped instead.
        assertEquals(
            listOf(null, null, 30_000L, 30_000L, 300_000L, 300_000L, 3_600_000L, 3_600_000L, null),
            listOf(1, 4, 5, 9, 10, 14, 15, 19, 20).map(PinPolicy::lockoutFor),
        )
        storedWallet()
        // 19 failures so far, the last lockout over.
        app.getSharedPreferences("pin_attempts_v1", Context.MODE_PRIVATE).edit().putInt("consecutive_fails", 19).commit()
        launch()
        waitFor("⚠ 1 ATTEMPT", substring = true)
        // The twentieth wrong PIN first stops at a warning. Only the wrong PIN entered after
        // tapping its button deletes the vault, resets the count and returns to the welcome
        // screen.
        pin("000000")
        tap("I have my seed — try again")
        pin("000000")
        waitFor("I have a seed phrase", 60_000)
        assertFalse(SeedVault.exists())
        assertEquals(0, PinPolicy.consecutiveFails(app))
    }

    @Test fun fingerprintEnrolledInOnboardingUnlocksAndACancelLeavesThePin() {
        launch()
        tap("I have a seed phrase")
        pasteAndSetPin(newPhrase())
        tap("Enable biometric")
        answerPrompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        home()
        assertTrue(SeedVault.isBiometricEnabled())

        tap("Lock")
        // A cancelled prompt leaves PIN entry open, with the fingerprint option still offered.
        answerPrompt { ShadowBiometricPrompt.cancelCurrentSession() }
        waitFor("Use fingerprint")
        pin(PIN)
        home()

        // Earlier wrong PINs; a fingerprint unlock clears them as a PIN unlock does.
        repeat(3) { PinPolicy.recordFail(app) }
        tap("Lock")
        answerPrompt { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        home()
        assertEquals(0, PinPolicy.consecutiveFails(app))
    }

    /** A wrong PIN, then [answer] on screen and the dots cleared. */
    private fun wrongPin(answer: String) {
        pin("000000")
        waitFor(answer, substring = true)
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
    }

    private fun answerPrompt(answer: () -> Unit) {
        // Answering before the app has opened a prompt would find no session, so this polls for up
        // to 30 s for one.
        rule.waitUntil(30_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        answer()
        rule.waitForIdle()
    }

    private fun home() {
        // The Home screen first: a condition that reads no screen lets the main thread stand still.
        waitFor("Receive", 60_000)
        // Waits until the wallet has a receive address, so later steps see it loaded.
        rule.waitUntil(60_000) { BdkWallet.receiveAddress != null }
    }
}
