package com.solbevan.wallet.data

/**
 * UI-facing representation of the most recent sync attempt.
 */
sealed class SyncState {
    /** No attempt yet, or no in-flight attempt. */
    object Idle : SyncState()

    /** A sync is currently running. */
    object Syncing : SyncState()

    /**
     * The most recent attempt finished. [atMillis] is wall-clock at success.
     */
    data class Synced(val atMillis: Long) : SyncState()

    /** The most recent attempt failed. */
    object Failed : SyncState()
}
