/*
 * Base for the app's Robolectric UI tests. Each test launches MainActivity through
 * ActivityScenario, finds controls by shown text or content description, and drives them with
 * clicks and PIN taps. Before each test, Host.phone starts the manifest providers and a
 * fingerprint, and the stateWrites rule posts a Compose snapshot apply after every state write.
 * After each test, endProcess waits out any sync, closes the activity and resets the singletons,
 * the reflection-held vault prefs and the WorkManager instances, so the next test starts as a
 * fresh process would. Helpers build on each other: storedWallet, launch and pin make
 * unlockedHome, which mineToWallet needs.
 */
package com.solbevan.wallet

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import androidx.test.core.app.ApplicationProvider
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.DevSettings
import com.solbevan.wallet.data.OnboardingSession
import com.solbevan.wallet.data.PendingDeepLink
import com.solbevan.wallet.data.SeedVault
import com.solbevan.wallet.data.SendDraft
import com.solbevan.wallet.data.SyncState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.pelrador.Mnemonic
import org.pelrador.WordCount
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Standins

/** Drives MainActivity as a person does: finds controls by the text they show. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // App coroutines resume on the test's main thread, as AndroidUiDispatcher brings them back to
    // the main thread on a phone.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher(TestCoroutineScheduler()))
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Set by launch; recreate needs it, and endProcess closes it when present.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun phone() = Host.phone(app)

    /** The app's singletons outlive a test in Robolectric's sandbox, as they would a process. */
    @After fun endProcess() {
        // A sync still running would write wallet state after the activity and wallet are closed
        // below; waiting up to a minute for it to leave Syncing keeps those writes inside this
        // test.
        rule.waitUntil(60_000) { BdkWallet.syncState !is SyncState.Syncing }
        scenario?.close()
        // The closed screens' coroutines end on the test dispatcher: let them end now, inside the
        // test, not in the rule's teardown after Robolectric has dropped what they post.
        rule.mainClock.advanceTimeByFrame()
        // The wallet is closed first, then each session object is emptied, so the next test sees
        // none of this test's seed, draft, deep link or developer switches.
        BdkWallet.close()
        OnboardingSession.wipeSeed()
        SendDraft.clear()
        PendingDeepLink.acknowledged()
        DevSettings.devUnlocked = false
        DevSettings.simulateLowDisk = false
        DevSettings.simulateNetworkDown = false
        // The next test's Application opens its own vault file, as a new process would.
        SeedVault::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(SeedVault, null)
        // So are androidx.startup's record of what it started and the WorkManager it started; the
        // next launch's startup provider starts a new one.
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance").forEach { (type, field) ->
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Robolectric drops the main looper's queue between tests, and with it Compose's pending
        // apply of the state that the lines above changed.
        Snapshot.sendApplyNotifications()
        // Run what those writes posted to the main thread (Compose's apply-notification
        // dispatch) before Robolectric drops it: a dropped one leaves the next test never idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Compose applies state written outside composition through one main-thread post for the whole
     * process. A background write landing after a test has its post dropped by Robolectric, and no
     * later test would see a click's or a sync's writes; so each test applies them itself, from
     * before the compose rule first waits for idle.
     */
    @get:Rule(order = -2) val stateWrites = object : ExternalResource() {
        // Handle of this test's global write observer, disposed after the test so observers
        // registered per test do not accumulate.
        private var observer: ObserverHandle? = null
        override fun before() {
            // Applies any writes already pending before the observer exists, such as ones made
            // while setting up the test.
            Snapshot.sendApplyNotifications()
            val main = Handler(Looper.getMainLooper())
            // Every snapshot write posts one apply to the main looper, so state written on a
            // background thread reaches composition when the main thread next runs its queue.
            observer = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
        }
        override fun after() { observer?.dispose() }
    }

    /**
     * setClass replaces any component, so a deep-link intent such as ACTION_VIEW with a bitcoin:
     * URI still opens MainActivity; the default is a plain launcher start.
     */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
        scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
    }

    /** The activity recreated with its saved state, as after a rotation. */
    fun recreate() {
        // Valid only after launch: scenario is null until then, and !! throws.
        scenario!!.recreate()
        rule.waitForIdle()
    }

    /**
     * Matches either visible text or a content description, so icon-only controls are found by
     * their description.
     */
    private fun matching(text: String): SemanticsMatcher = hasText(text).or(hasContentDescription(text))

    /**
     * Polls until at least one node matches and fails after timeoutMs; the substring form matches
     * text only, not content descriptions.
     */
    fun waitFor(text: String, timeoutMs: Long = 30_000, substring: Boolean = false) = rule.waitUntil(timeoutMs) {
        rule.onAllNodes(if (substring) hasText(text, substring = true) else matching(text))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Unlike waitFor, checks once after idle without retrying, so it can assert absence as well as
     * presence.
     */
    fun shows(text: String, substring: Boolean = false): Boolean {
        rule.waitForIdle()
        return rule.onAllNodes(if (substring) hasText(text, substring = true) else matching(text))
            .fetchSemanticsNodes().isNotEmpty()
    }

    fun tap(text: String) {
        waitFor(text)
        // With several matches, the first in semantics tree order is clicked.
        rule.onAllNodes(matching(text))[0].performClick()
        rule.waitForIdle()
    }

    /**
     * Each character is a separate key tap, so "123456" means six taps on the keys labelled 1 to
     * 6.
     */
    fun pin(digits: String) = digits.forEach { tap(it.toString()) }

    /** A wallet stored as onboarding stores it, with a fresh seed unless one is given. */
    fun storedWallet(phrase: String = newPhrase(), pinCode: String = PIN): String {
        // store suspends; runBlocking waits for the vault write to finish before the app is
        // launched.
        runBlocking { SeedVault.store(phrase, pinCode) }
        return phrase
    }

    /** Start on Lock with a stored wallet, unlock it with the PIN and wait for Home to load it. */
    fun unlockedHome(phrase: String = newPhrase()): String {
        storedWallet(phrase)
        launch()
        pin(PIN)
        // Home has loaded the wallet once it reports a receive address; the wait allows up to a
        // minute for the wallet to open.
        rule.waitUntil(60_000) { BdkWallet.receiveAddress != null }
        waitFor("Receive")
        return phrase
    }

    /**
     * Pays the coinbase rewards of the given number of blocks to the current receive address;
     * throws if no wallet is loaded.
     */
    fun mineToWallet(blocks: Int) = Standins.electrum.mineTo(BdkWallet.receiveAddress!!, blocks)

    /** A new launch, as after the process ended: the app's state is dropped and the vault read again. */
    fun relaunch() {
        // Order matters: endProcess drops state and the vault prefs, phone restarts the providers,
        // SeedVault.init reopens the vault from disk, and only then does launch start the
        // activity.
        endProcess()
        phone()
        SeedVault.init(app)
        launch()
    }

    companion object {
        const val PIN = "123456"
        /**
         * A random 24-word phrase, so each call gives a wallet of its own.
         */
        fun newPhrase(): String = Mnemonic(WordCount.WORDS24).asString()
    }
}
