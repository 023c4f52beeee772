/*
 * Runs the app once: start builds the launch intent, starts MainActivity, then reads -Dsteps and
 * carries out each step through the same Compose rule. tap, textField and settle all act on that
 * rule. settle is called after the launch and after every step, so each printed screen is taken
 * once the app has had a second of real and virtual time. screenText works on any ComposeTestRule
 * and walks every semantics root, which is how a dialog's text reaches the printout. The
 * screenshot is drawn last, from the activity's decor view, before the scenario is closed.
 */
package com.solbevan.wallet

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import androidx.test.core.app.ApplicationProvider
import com.solbevan.wallet.data.BdkWallet
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.Standins

/**
 * The start command (README): not a test of a job, but the app run as Android runs it, with
 * Robolectric as the host. WalletApplication starts, then MainActivity from the LAUNCHER intent, or
 * from a VIEW intent when -Duri=bitcoin:... is given. -Dsteps="tap:TEXT;pin:123456;type:TEXT;
 * clip:TEXT;mine:N;wait:SECONDS" acts as a person would. The screen's text is printed after each
 * step and a screenshot is saved to target/start.png. The phone is 320 dp wide, as Robolectric lays
 * out a dialog holding a text field wider than that in an endless loop (robolectric/robolectric#8460),
 * and tall enough that Settings needs no scrolling.
 */
@Config(qualifiers = "w320dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    // App coroutines resume on the test's main thread, as AndroidUiDispatcher brings them back to
    // the main thread on a phone.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher(TestCoroutineScheduler()))

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Host.phone runs before the activity is launched, so whatever it sets up is in place when
        // MainActivity starts.
        Host.phone(app)
        // An absent property becomes empty through orEmpty and selects the launcher intent; any
        // other value is parsed as the VIEW intent's data.
        val uri = System.getProperty("uri").orEmpty()
        val intent = if (uri.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // setClass names MainActivity outright, so no intent filter has to match; use closes the
        // scenario when the block ends, whatever the steps did.
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).use { scenario ->
            settle(1)
            println("== screen\n" + screenText(rule))
            // Steps are split on ';' with blanks dropped, so a trailing ';' adds no step.
            System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
                val (kind, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                // Only the first ':' separates kind from argument, so "type:12:30" types "12:30",
                // and a step with no ':' gets an empty argument. pin taps each digit's key by its
                // label. mine throws if the argument is not a number or the wallet has no receive
                // address yet. An unknown kind stops the run.
                when (kind) {
                    "tap" -> tap(arg)
                    "pin" -> arg.forEach { tap(it.toString()) }
                    "type" -> textField().performTextInput(arg)
                    "clip" -> app.getSystemService(ClipboardManager::class.java)!!
                        .setPrimaryClip(ClipData.newPlainText("start", arg))
                    "mine" -> Standins.electrum.mineTo(BdkWallet.receiveAddress!!, arg.toInt())
                    "wait" -> settle(arg.toLong())
                    else -> error("unknown step $step")
                }
                // Every step gets a further second to settle before the screen is printed, on top
                // of any wait step.
                settle(1)
                println("== after $step\n" + screenText(rule))
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap matches the decor view's current size; the class's NATIVE graphics
                // mode is what makes draw put real pixels into it.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the write fails if target/
                // does not exist; PNG is lossless, so the quality of 100 has no effect.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== screenshot: target/start.png")
        }
    }

    private fun tap(text: String) {
        // An exact text or content-description match wins. Only when nothing matches exactly is
        // the first node containing the text used, and if that finds nothing either, the click
        // below fails.
        val nodes = rule.onAllNodes(hasText(text).or(hasContentDescription(text)))
        val matches = nodes.fetchSemanticsNodes().size
        val node = if (matches > 0) nodes[0] else rule.onAllNodes(hasText(text, substring = true))[0]
        // A control further down a scrolling screen is scrolled to first, as a person would.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** The focused text field, else the last one on the screen (a dialog's, when one is open). */
    private fun textField() = rule.onAllNodes(isFocused().and(hasSetTextAction())).let { focused ->
        if (focused.fetchSemanticsNodes().isNotEmpty()) focused[0] else rule.onAllNodes(hasSetTextAction()).onLast()
    }

    /** Lets the app's coroutines and the stand-ins run for [seconds] of real and clock time. */
    private fun settle(seconds: Long) {
        // The work runs in 100 ms slices, ten per second: settle(3) runs 30 rounds, moving both
        // clocks 3000 ms and sleeping about 3 s in all. Parts of a second can't be given, as
        // seconds is a Long.
        repeat((seconds * 10).toInt()) {
            // Compose's own clock, which drives animations and delays inside compositions, is
            // moved separately from the looper's.
            rule.mainClock.advanceTimeBy(100)
            // The phone's clock, which WorkManager's delayed work (the clipboard wipe) waits on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives work on other threads wall time to progress.
            Thread.sleep(100)
        }
        // Returns once Compose reports nothing pending.
        rule.waitForIdle()
    }
}

/** Every text on the screen and any dialog over it, one line each, in layout order. */
fun screenText(rule: ComposeTestRule): String {
    val lines = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        // Text holds a list, one entry per piece a node carries, and each entry is printed on its
        // own line.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        // Field contents are bracketed to tell typed text from labels, so a field holding 42
        // prints as [42].
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
        node.children.forEach(::walk)
    }
    // The unmerged tree keeps each text on its own node, and every root is walked, so dialogs,
    // which are separate roots, are printed too.
    rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return lines.joinToString("\n")
}
