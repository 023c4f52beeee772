/*
 * Shows a small primary Save button whose click stores the trimmed address under the entered label
 * in AddressBook, then sets showSaveDialog to false.
 */
package com.solbevan.wallet.screens.send

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.solbevan.wallet.data.AddressBook
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant

@Composable
private fun SendScreenSaveButton(ctx: Context, address: MutableState<String>, saveLabel: MutableState<String>, showSaveDialog: MutableState<Boolean>) {
    // Only the address is trimmed; saveLabel goes to AddressBook as typed, so any spaces around
    // the label are kept.
    Btn(
        label = "Save",
        onClick = {
            AddressBook.save(ctx, address.value.trim(), saveLabel.value)
            showSaveDialog.value = false
        },
        variant = BtnVariant.Primary, size = BtnSize.Sm,
    )
}
