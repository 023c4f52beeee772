package com.solbevan.wallet.data

import android.content.Context
import android.os.StatFs

/**
 * Disk-space helpers for write UIs.
 *
 * Android doesn't let us ask "would this write fail?" directly — too
 * many variables (quota / SE-Linux / low-space warning threshold).
 * What we *can* do is compare against the currently-free bytes on the
 * filesystem that holds the app's private storage.
 */
object DiskGuard {

    /** Floor below which we consider the device to be out of storage. */
    const val MIN_FREE_MB = 50L

    private const val MB = 1024L * 1024L

    fun availableBytes(ctx: Context): Long {
        val stat = StatFs(ctx.applicationContext.filesDir.absolutePath)
        // Blocks usable by the app times block size, e.g. 1,000,000 × 4096 = 4,096,000,000 bytes.
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    fun availableMb(ctx: Context): Long = availableBytes(ctx) / MB

    /**
     * Because of floor division, this is true exactly when fewer than 50 × 1,048,576 bytes are
     * free.
     */
    fun isLow(ctx: Context): Boolean = availableMb(ctx) < MIN_FREE_MB
}
