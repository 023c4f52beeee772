/*
 * Checks CrashTrap's uncaught-exception handler end to end. A thread dies with a message carrying
 * a fresh seed phrase. The report written under filesDir/crashes must redact the phrase, the
 * exception must reach the previous handler, and the folder must shrink to its ten newest files.
 */
package com.solbevan.wallet

import com.solbevan.wallet.data.CrashTrap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashLogTest : AppTest() {
    @Test fun uncaughtExceptionWritesARedactedReportAndKeepsTheNewestTen() {
        val dir = File(app.filesDir, "crashes").apply { mkdirs() }
        // Twelve older reports, a minute apart.
        val old = (0 until 12).map { i ->
            File(dir, "crash-20250101-0000%02d.txt".format(i)).apply {
                // Distinct modification times let the age order be checked, with index 0 the
                // oldest.
                writeText("old"); setLastModified(1_735_689_600_000L + i * 60_000L)
            }
        }
        val phrase = newPhrase()
        // Saved here and restored in finally, so the JVM-wide handler is back as it was even if a
        // step inside throws.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        try {
            // A harmless previous handler in place of the one that would end the process.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
            CrashTrap.install(app)
            // join waits for the thread to die, so the handler has run and the report exists
            // before the checks.
            Thread { throw IllegalStateException("Bad seed: $phrase") }.apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        assertTrue(passedOn is IllegalStateException)
        val files = dir.listFiles()!!.toList()
        // Twelve old reports plus one new make thirteen; keeping ten means the three oldest,
        // indices 0 to 2, are deleted.
        assertEquals(10, files.size)
        assertTrue(old.take(3).none { it.exists() })
        val report = (files - old.toSet()).single().readText()
        assertTrue(report.lines().any { it.endsWith("Bad seed: <REDACTED SEED?>") })
        // Any two consecutive seed words found together in the report would mean part of the
        // phrase is in it.
        assertFalse(phrase.split(" ").zipWithNext().any { (a, b) -> report.contains("$a $b") })
    }
}
