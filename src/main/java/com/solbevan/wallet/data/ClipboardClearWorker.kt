package com.solbevan.wallet.data

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.security.MessageDigest
import java.util.Base64

/**
 * Wipes the system clipboard after `CLEAR_AFTER_SECONDS` — but only
 * if it still contains the string we originally placed there (or can't be read). If the
 * user copied something else in the interim, we leave that alone.
 *
 * Invoked by [Clipboard.copy] via WorkManager.
 */
class ClipboardClearWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // With no expected text there is nothing to compare, so the work ends as success and is
        // not retried.
        val expected = inputData.getString(KEY_EXPECTED) ?: return Result.success()
        val cm = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)
            as ClipboardManager

        // A failed read yields null. Android 10+ refuses clipboard reads to an app in the
        // background, so a null read may still hide the copied text and is cleared too.
        val current = runCatching {
            cm.primaryClip?.getItemAt(0)?.text?.toString()
        }.getOrNull()

        if (current == null || digest(current) == expected) {
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    cm.clearPrimaryClip()
                } else {
                    // API <28 doesn't expose clearPrimaryClip — set to
                    // an empty plain text instead.
                    cm.setPrimaryClip(ClipData.newPlainText("", ""))
                }
            }
        }
        // Always reports success, even if clearing threw, so a failed wipe is never retried.
        return Result.success()
    }

    companion object {
        const val KEY_EXPECTED = "expected"

        /** SHA-256 of [text], so the work's stored input never holds the copied text itself. */
        fun digest(text: String): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
    }
}
