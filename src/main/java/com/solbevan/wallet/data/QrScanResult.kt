package com.solbevan.wallet.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Tiny hand-off slot for QR scan output. The scanner drops the decoded string in here;
 * the consumer reads [result] and calls [acknowledged] to clear the slot so a stale scan
 * isn't applied again.
 */
object QrScanResult {
    /**
     * Compose state, so readers recompose when a scan lands or clears; a second deliver overwrites
     * an unconsumed result.
     */
    var result by mutableStateOf<String?>(null)
        private set

    /** Stores a decoded scan result. */
    fun deliver(s: String) { result = s }

    /** Clears the slot once the pending scan has been consumed. */
    fun acknowledged() { result = null }
}
