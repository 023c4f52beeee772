/*
 * Defines the fixed heading for saving a recipient to the address book, in 16sp geist.
 */
package com.solbevan.wallet.screens.send

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.geist

/**
 * Holds the save-to-address-book title as one shared composable lambda, created once with the
 * object.
 */
object SendScreenSaveTitle {
    /**
     * SemiBold has no file of its own in geist, so the title renders from the bold font file.
     */
    val content: @Composable () -> Unit = {
        Text(
            text = "Save to address book",
            color = WalletColors.text,
            fontFamily = geist,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
        )
    }
}
