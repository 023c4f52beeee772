/*
 * Wraps caller content in a top-start Column drawn as a rounded panel. The theme surface fill and
 * a 1 dp theme border share one extra-large rounded shape.
 */
package com.solbevan.wallet.ui.atoms

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius

@Composable
fun WalletCard(
    modifier: Modifier = Modifier,
    values: PaddingValues = PaddingValues(18.dp),
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, so its size or outer spacing sits outside the fill and
    // border. The padding comes last, so it insets the content inside the border, by 18 dp on
    // every side unless values is overridden.
    Column(
        modifier = modifier
            .background(WalletColors.surface, RoundedCornerShape(WalletRadius.xl))
            .border(1.dp, WalletColors.border, RoundedCornerShape(WalletRadius.xl))
            .padding(values),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = { content() },
    )
}
