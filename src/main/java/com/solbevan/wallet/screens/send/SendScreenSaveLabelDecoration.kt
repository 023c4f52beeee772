/*
 * Wraps the inner text of the save-label field, adding placeholder text in the faint colour and
 * 15sp geist, which the caller's content follows.
 */
package com.solbevan.wallet.screens.send

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.geist

@Composable
private fun SendScreenSaveLabelDecoration(saveLabel: MutableState<String>, content: @Composable () -> Unit) {
    // The hint shows only while the label is empty; content is always drawn after it.
    if (saveLabel.value.isEmpty()) {
        // Reading saveLabel.value here subscribes this composable to the state, so typing the
        // first character removes the hint.
        Text("e.g. Clair · phone", color = WalletColors.textFaint, fontFamily = geist, fontSize = 15.sp)
    }
    content()
}
