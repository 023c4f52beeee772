/*
 * Lays out a top bar as one row: an optional back button, a weighted title column, the caller's
 * actions and an optional close button. When asked, the title column also parses the subtitle for
 * a step count and turns it into a bar indicator.
 */
package com.solbevan.wallet.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono

/**
 * Top bar: optional back button, title with an optional subtitle, the actions slot and an optional
 * close button. With showSteps, a subtitle of the form "Step N of M" also draws M bars with the
 * first N lit.
 */
@Composable
fun WalletAppBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    showSteps: Boolean = false,
    actions: @Composable RowScope.() -> Unit = noActions,
) {
    // heightIn keeps the bar at least 56dp tall even with no buttons or subtitle.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(vertical = WalletSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(WalletSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            // Both buttons are 44dp and appear only when their callback is given.
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp), content = backIcon)
        }
        // Weight 1 gives the title column all spare width, pushing actions and close to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = WalletColors.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = geist,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(subtitle, color = WalletColors.textMute, fontSize = 11.sp, fontFamily = geistMono)
            }
            // The regex search runs only when showSteps is set; "Step 2 of 4" yields groups 2 and
            // 4.
            val steps = if (showSteps && subtitle != null) stepPattern.find(subtitle) else null
            if (steps != null) {
                val current = steps.groupValues[1].toInt()
                val total = steps.groupValues[2].toInt()
                Row(
                    Modifier.padding(top = WalletSpace.xs),
                    horizontalArrangement = Arrangement.spacedBy(WalletSpace.xs),
                ) {
                    // A total of 0 draws no bars, and a current above total lights every bar.
                    for (i in 1..total) {
                        Box(
                            Modifier.size(width = 16.dp, height = 3.dp).background(
                                if (i <= current) WalletColors.accent else WalletColors.borderHi,
                                RoundedCornerShape(2.dp),
                            )
                        )
                    }
                }
            }
        }
        // Actions draw after the title and before close, so the close button is always the last
        // item.
        actions()
        if (onClose != null) {
            IconButton(onClick = onClose, modifier = Modifier.size(44.dp), content = closeIcon)
        }
    }
}

/**
 * find matches the pattern anywhere, so "Word 3 of 12" also produces bars; only the first match is
 * used.
 */
private val stepPattern = Regex("""(\d+) of (\d+)""")
