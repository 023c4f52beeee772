/*
 * Holds one in-progress send (recipient, amount in sats, fee rate, resulting txid) as Compose
 * state, so screens reading these fields recompose when they change; only the setters below and
 * clear() can write them.
 */
package com.solbevan.wallet.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * In-memory state of the send flow.
 * Fields are Compose state so screens recompose on mutation.
 */
object SendDraft {
    var recipientAddress: String? by mutableStateOf(null)
        private set

    var amountSats: ULong? by mutableStateOf(null)
        private set

    /**
     * Never null, unlike the other fields; it starts at the Normal tier rate, and clear() restores
     * that same value.
     */
    var feeRateSatPerVb: Float by mutableStateOf(FeeTier.Normal.satPerVb)
        private set

    var lastTxid: String? by mutableStateOf(null)
        private set

    fun setRecipient(addr: String) { recipientAddress = addr }
    fun setAmount(sats: ULong?) { amountSats = sats }
    fun setFeeRate(rate: Float) { feeRateSatPerVb = rate }
    fun recordTxid(txid: String) { lastTxid = txid }

    /**
     * Clears lastTxid too, so clearing straight after a send also drops its recorded txid.
     */
    fun clear() {
        recipientAddress = null
        amountSats = null
        feeRateSatPerVb = FeeTier.Normal.satPerVb
        lastTxid = null
    }
}
