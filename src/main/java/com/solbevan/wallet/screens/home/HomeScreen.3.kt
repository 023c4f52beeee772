package com.solbevan.wallet.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.data.SyncState
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono

/** Small uppercase status pill with a colored dot: OFFLINE / SYNCING / ONLINE. */
@Composable
private fun SyncBadge(state: SyncState) {
    // Idle and Failed share the OFFLINE label and differ only by dot and text color.
    val (color, label) = when (state) {
        SyncState.Idle -> WalletColors.textFaint to "OFFLINE"
        SyncState.Syncing -> WalletColors.warn to "SYNCING"
        SyncState.Failed -> WalletColors.neg to "OFFLINE"
        is SyncState.Synced -> WalletColors.pos to "ONLINE"
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The dot has no content, so its size comes only from the 4dp padding on each side, making
        // an 8dp circle. Background must come before that padding, or it would paint a zero-size
        // area.
        Box(
            Modifier
                .padding(end = 0.dp)
                .background(color, CircleShape)
                .padding(4.dp)
        )
        Text(
            label, color = color, fontSize = 10.5.sp, letterSpacing = 0.14.em,
            fontFamily = geistMono, fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun ErrorCard(message: String) {
    // Fill and border use the same shape so their corners line up. Padding comes last so the text
    // sits inside the border.
    Text(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .background(WalletColors.neg.copy(alpha = 0.06f), RoundedCornerShape(WalletRadius.md))
            .border(1.dp, WalletColors.neg.copy(alpha = 0.3f), RoundedCornerShape(WalletRadius.md))
            .padding(WalletSpace.md),
        color = WalletColors.neg,
        fontSize = 13.sp,
        fontFamily = geist,
    )
}
