package com.solbevan.wallet.data

/**
 * A bitcoin address the user has labelled for later reuse.
 */
data class SavedAddress(
    val address: String,
    val label: String,
    val lastUsedMs: Long,
)
