package com.solbevan.wallet.screens.send

import android.content.Context

import com.solbevan.wallet.data.AddressBook
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.SendDraft
import kotlinx.coroutines.CancellationException

internal suspend fun broadcastTransaction(
    address: String,
    amountSats: ULong,
    feeRate: Float,
    ctx: Context,
    setTxid: (String) -> Unit,
    setPhase: (Phase) -> Unit,
    setError: (String?) -> Unit,
) {
    // Any exception from sendTo but cancellation ends in the Error phase; a null exception message
    // falls back to a fixed text.
    runCatching { BdkWallet.sendTo(address, amountSats, feeRate) }
        .onSuccess { result ->
            setTxid(result)
            // The txid and address-book entry are recorded before switching to Success.
            SendDraft.recordTxid(result)
            AddressBook.touch(ctx, address)
            setPhase(Phase.Success)
        }
        .onFailure { e ->
            // A cancelled send (the screen left) is no broadcast error.
            if (e is CancellationException) throw e
            setError(e.message ?: "Broadcast failed")
            setPhase(Phase.Error)
        }
}
