/*
 * Checks that copying the receive address schedules a unique WorkManager job,
 * "wallet-clipboard-clear", that empties the clipboard a minute later without holding the address
 * in its input. It also checks that the job leaves alone any text copied after the address. Each
 * test copies through the Receive screen, then moves the main looper's clock forward until a
 * condition holds.
 */
package com.solbevan.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.Clipboard
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Receive's copy, then WorkManager (started by the manifest's startup provider) wipes 60 s later. */
class ClipboardTest : AppTest() {
    /**
     * Used to put unrelated text on the clipboard after the address copy.
     */
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!

    private fun copyReceiveAddress(): String {
        unlockedHome()
        tap("Receive")
        val address = BdkWallet.receiveAddress!!
        // Tapping the address text is the copy action; afterwards the clipboard must hold exactly
        // the address.
        tap(address)
        assertEquals(address, Clipboard.read(app))
        return address
    }

    /** A minute passes on the phone's clock, running WorkManager's delayed work on the main looper. */
    private fun aMinutePasses(until: () -> Boolean) = rule.waitUntil(30_000) {
        // Each poll advances 61 seconds, one more than the wipe's delay, so the first poll already
        // passes the due time; later polls give posted work further turns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        until()
    }

    @Test fun theCopiedAddressIsWipedAfterAMinute() {
        val address = copyReceiveAddress()
        // WorkManager keeps the wipe's input on disk: it holds no copy of the text.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallet-clipboard-clear").get().single()
        // The query runs on a pool thread, and get() blocks until it returns the stored input
        // Data.
        val input = CompletableFuture.supplyAsync {
            WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.input
        }.get()
        // Fails if the string form of any input value contains the address.
        assertFalse(input.keyValueMap.values.any { it.toString().contains(address) })
        aMinutePasses { Clipboard.read(app) == null }
    }

    @Test fun textCopiedMeanwhileIsLeftAlone() {
        copyReceiveAddress()
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "meet at noon"))
        // Waits until the job exists and has finished, so the wipe has run and its decision about
        // the newer clip is final.
        aMinutePasses {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallet-clipboard-clear").get()
                .let { it.isNotEmpty() && it.all { work -> work.state.isFinished } }
        }
        assertEquals("meet at noon", Clipboard.read(app))
    }
}
