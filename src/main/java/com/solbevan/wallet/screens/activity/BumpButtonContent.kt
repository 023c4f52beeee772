/*
 * Renders a small primary button that replaces a pending transaction with a higher-fee one at the
 * tier held in bumpFeeTier. All state is shared with the caller through MutableState holders. A
 * click sets bumping and clears the old error at once, then runs the bump in a coroutine on the
 * caller's scope. While bumping is true the button is disabled and relabelled, which blocks repeat
 * clicks. Success stores the new txid and closes the sheet; failure leaves the sheet open with a
 * message.
 */
package com.solbevan.wallet.screens.activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.FeeTier
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun BumpButtonContent(
    scope: CoroutineScope,
    txid: String,
    bumping: MutableState<Boolean>,
    bumpError: MutableState<String?>,
    bumpFeeTier: MutableState<FeeTier>,
    bumpedToTxid: MutableState<String?>,
    showBumpSheet: MutableState<Boolean>,
): @Composable () -> Unit = {
    Btn(
        label = if (bumping.value) "Bumping…" else "Bump",
        onClick = { onBumpClick(
            scope = scope, txid = txid, bumping = bumping, bumpError = bumpError,
            bumpFeeTier = bumpFeeTier, bumpedToTxid = bumpedToTxid,
            showBumpSheet = showBumpSheet,
        ) },
        variant = BtnVariant.Primary,
        size = BtnSize.Sm,
        enabled = !bumping.value,
    )
}

// Bumps the fee at the selected tier; records the replacement txid on
// success or an error message on failure.
private fun onBumpClick(
    scope: CoroutineScope,
    txid: String,
    bumping: MutableState<Boolean>,
    bumpError: MutableState<String?>,
    bumpFeeTier: MutableState<FeeTier>,
    bumpedToTxid: MutableState<String?>,
    showBumpSheet: MutableState<Boolean>,
) {
    // This is set before the launch so the next recomposition disables the button before the
    // coroutine starts.
    bumping.value = true
    // Clearing the error here means only this attempt's outcome is shown.
    bumpError.value = null
    scope.launch {
        runCatching {
            // The tier is read when the coroutine runs, not at click time.
            BdkWallet.bumpFee(txid, bumpFeeTier.value.satPerVb)
        }.onSuccess { newTxid ->
            bumping.value = false
            bumpedToTxid.value = newTxid
            // The sheet closes only on success; on failure it stays open to show bumpError.
            showBumpSheet.value = false
        }.onFailure { e ->
            bumping.value = false
            // If the exception has no message, the text shows "unknown" in the parentheses.
            bumpError.value = "Bump failed — your original transaction is still pending. " +
                "(${e.message ?: "unknown"})"
        }
    }
}
