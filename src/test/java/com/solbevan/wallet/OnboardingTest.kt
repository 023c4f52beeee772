package com.solbevan.wallet

import org.junit.Assert.assertTrue
import org.junit.Test

class OnboardingTest : AppTest() {
    @Test fun opensOnWelcomeWithoutAWallet() {
        launch()
        waitFor("I have a seed phrase")
        assertTrue(shows("Create a new wallet"))
    }

    @Test fun opensOnLockWithAStoredWallet() {
        storedWallet()
        launch()
        waitFor("1")
        assertTrue(!shows("I have a seed phrase"))
    }

    @Test fun unlocksToHome() {
        unlockedHome()
        assertTrue(shows("Send"))
    }
}
