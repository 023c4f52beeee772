/*
 * Builds a numeric keypad from equal-weight keys laid out in rows; Keypad reports digits and
 * backspace through callbacks and keeps no state, so the caller owns the entered value.
 */
package com.solbevan.wallet.ui.atoms

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.WalletSpace
import com.solbevan.wallet.ui.theme.geist

/**
 * PIN pad: 1-9 in three rows, then a blank, 0 and backspace. The backspace key shows "⌫" and is
 * announced as "Delete".
 */
@Composable
fun Keypad(
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
        for (row in 0 until 3) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
                for (col in 1..3) {
                    // Row 0 gives 1-3 and row 2 gives 7-9; for example row 1, col 2 is 5.
                    val d = row * 3 + col
                    // d is a fresh val on each pass, so every key's lambda reports its own digit.
                    Key(d.toString(), Modifier, onClick = { onDigit(d) })
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(WalletSpace.sm)) {
            // Weight 1 matches a key's weight, keeping 0 under the middle column.
            Spacer(Modifier.weight(1f))
            Key("0", Modifier, onClick = { onDigit(0) })
            // onBackspace is passed through as is, so it fires on every tap with no check here for
            // an empty entry.
            Key("⌫", Modifier.semantics { contentDescription = "Delete" }, onClick = onBackspace)
        }
    }
}

/**
 * The RowScope receiver gives access to weight, so keys split a row's width evenly.
 */
@Composable
private fun RowScope.Key(label: String, modifier: Modifier, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple keeps the rounded shape; the caller's
    // modifier is chained last.
    Box(
        Modifier
            .weight(1f)
            .height(60.dp)
            .clip(RoundedCornerShape(WalletRadius.lg))
            .clickable(onClick = onClick)
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = WalletColors.text, fontSize = 24.sp, fontWeight = FontWeight.Medium, fontFamily = geist)
    }
}
