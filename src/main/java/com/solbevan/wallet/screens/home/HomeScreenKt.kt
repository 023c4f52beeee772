package com.solbevan.wallet.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist

// The MainnetHabitRow composable lays out a check mark, a title, a muted subtitle
// and a tappable action label.
@Composable
private fun MainnetHabitRow(
    title: String,
    subtitle: String,
    actionLabel: String,
    onClick: () -> Unit
) {
    Column(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start
    ) {
        // Top alignment keeps the check mark level with the title's first line even when the
        // subtitle wraps onto several lines.
        Row(
            horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm),
            verticalAlignment = androidx.compose.ui.Alignment.Top
        ) {
            Text(
                "\u2713",
                color = WalletColors.pos,
                fontSize = 16.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                fontFamily = geist
            )
            Column {
                Text(
                    title,
                    color = WalletColors.text,
                    fontSize = 14.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    fontFamily = geist
                )
                Text(
                    subtitle,
                    color = WalletColors.textMute,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    fontFamily = geist
                )
                // A fixed 4dp gap sets the action label apart from the subtitle, since the column
                // adds no spacing of its own.
                Spacer(Modifier.height(4.dp))
                // Only the action label takes the clickable modifier, so onClick fires on a tap of
                // that label and not on the title, subtitle or check mark.
                Text(
                    actionLabel,
                    modifier = Modifier.clickable(onClick = onClick),
                    color = WalletColors.accent,
                    fontSize = 13.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    fontFamily = geist
                )
            }
        }
    }
}
