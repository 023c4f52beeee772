package com.solbevan.wallet.screens.send

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solbevan.wallet.data.AddressBook
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.SendDraft

private suspend fun broadcastSend(
    address: String,
    sats: ULong,
    feeRate: Float,
    ctx: Context,
    txid: MutableState<String>,
    phase: MutableState<Phase>,
    errorMsg: MutableState<String>,
) {
    // Any exception from sendTo ends in the Error phase; a null exception message falls back to a
    // fixed text.
    runCatching { BdkWallet.sendTo(address, sats, feeRate) }
        .onSuccess { result ->
            txid.value = result
            // The txid and address-book entry are recorded before switching to Success.
            SendDraft.recordTxid(result)
            AddressBook.touch(ctx, address)
            phase.value = Phase.Success
        }
        .onFailure { e ->
            errorMsg.value = e.message ?: "Broadcast failed"
            phase.value = Phase.Error
        }
}
