package com.solbevan.wallet.data

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes a local crash log and installs a default uncaught exception
 * handler. Nothing ever leaves the phone — the wallet doesn't send
 * anything to a third-party crash aggregator.
 *
 * Log path: `<filesDir>/crashes/crash-YYYYMMDD-HHmmss.txt`.
 *
 * Retention: after writing a report we keep the most recent
 * [MAX_FILES] entries and delete older ones so the directory doesn't
 * grow without bound.
 */
object CrashTrap {

    private const val DIR_NAME = "crashes"
    private const val MAX_FILES = 10

    /**
     * Install the trap. Later calls chain on top of whatever handler
     * is already set (we delegate to it after writing the log so that
     * normal crash reporting still happens).
     */
    fun install(ctx: Context) {
        val appCtx = ctx.applicationContext
        // Captured before replacing, so the new handler can delegate. Each install call adds
        // another layer, and the report is written once per layer.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { writeReport(appCtx, t, e) }
            previous?.uncaughtException(t, e)
        }
    }

    /** Write a crash report to disk. */
    @Throws(IOException::class)
    private fun writeReport(ctx: Context, thread: Thread, throwable: Throwable) {
        val dir = File(ctx.filesDir, DIR_NAME).apply { mkdirs() }
        // Second resolution means two reports in the same second share a name, and the later one
        // overwrites the earlier.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.UK).format(Date())
        val file = File(dir, "crash-$stamp.txt")

        val sw = StringWriter()
        PrintWriter(sw).use { pw ->
            pw.println("# SolbeVan wallet crash report")
            pw.println("# Local only — never sent anywhere")
            pw.println()
            pw.println("Time:        ${Date()}")
            pw.println("Android:     SDK ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
            pw.println("Device:      ${Build.MANUFACTURER} ${Build.MODEL}")
            pw.println("Thread:      ${thread.name}")
            pw.println()
            pw.println("Exception:")
            throwable.printStackTrace(pw)
        }
        // Redaction runs on the whole text before anything reaches disk.
        file.writeText(redact(sw.toString()))

        // Retention — drop the oldest files so the dir stays small.
        runCatching {
            // Sorted newest first by modification time, so everything after the first 10 files is
            // deleted.
            dir.listFiles()
                ?.sortedByDescending { it.lastModified() }
                ?.drop(MAX_FILES)
                ?.forEach { it.delete() }
        }
    }

    /**
     * A short defensive pass so that if a mnemonic ends up in a crash
     * message or stack trace, the obvious shape of it is redacted.
     */
    private fun redact(input: String): String {
        // Matches 8 or more whitespace-separated lowercase words of 3–8 letters, such as a 12-word
        // phrase. Ordinary lowercase prose of that length is redacted too, and a capitalised word
        // breaks the run.
        val wordRe = Regex("\\b([a-z]{3,8}\\s+){7,}[a-z]{3,8}\\b")
        return wordRe.replace(input, "<REDACTED SEED?>")
    }
}
