package com.solbevan.wallet.data

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.content.ClipDescription
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Clipboard helper — copies a string and schedules it for wipe 60s
 * later, unless it has been overwritten in the meantime.
 */
object Clipboard {

    private const val CLEAR_AFTER_SECONDS = 60L
    private const val LABEL = "SolbeVan wallet"

    fun copy(ctx: Context, text: String, autoClear: Boolean = true) {
        val cm = ctx.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)
            as ClipboardManager
        val clip = ClipData.newPlainText(LABEL, text)

        // Android 13+ exposes the "sensitive" bit so the system + any
        // clipboard-history app know to treat this as sensitive. We
        // just don't call setExtras on older SDKs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }

        cm.setPrimaryClip(clip)

        // With autoClear off, any earlier pending wipe still runs, but it only clears if the
        // clipboard holds that earlier text.
        if (!autoClear) return

        // The worker receives a digest of the copied text, never the text, which WorkManager stores
        // on disk; it clears only while the clipboard still holds exactly that string.
        val work = OneTimeWorkRequestBuilder<ClipboardClearWorker>()
            .setInitialDelay(CLEAR_AFTER_SECONDS, TimeUnit.SECONDS)
            .setInputData(workDataOf(ClipboardClearWorker.KEY_EXPECTED to ClipboardClearWorker.digest(text)))
            .build()
        // One unique name with REPLACE means a newer copy cancels the pending wipe and restarts
        // the 60-second delay for the new text.
        WorkManager.getInstance(ctx.applicationContext)
            .enqueueUniqueWork(
                "wallet-clipboard-clear",
                ExistingWorkPolicy.REPLACE,
                work,
            )
    }

    /** Returns the current clipboard text if any (for paste). */
    fun read(ctx: Context): String? {
        val cm = ctx.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)
            as ClipboardManager
        // Only the first item of a multi-item clip is returned. The result is null when there is
        // no clip or that item has no text.
        val clip = cm.primaryClip ?: return null
        val item = clip.getItemAt(0) ?: return null
        return item.text?.toString()
    }
}
