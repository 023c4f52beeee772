/*
 * Renders a short text label as a pill whose colours come from a ChipTone. Chip turns the tone
 * into a ChipStyle of fill, text and border colours through the private style extension. It then
 * draws the text in the mono font inside that tinted background and outline.
 */
package com.solbevan.wallet.ui.atoms

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.geistMono

/**
 * A 999 dp corner radius is larger than half of any chip height, and RoundedCornerShape caps it at
 * that half, so the ends are always fully round. The padding follows the background and border, so
 * it spaces the text inside the pill.
 */
@Composable
fun Chip(
    text: String,
    modifier: Modifier = Modifier,
    tone: ChipTone = ChipTone.Default,
) {
    val style = tone.style()
    Text(
        text = text,
        modifier = modifier
            .background(style.bg, RoundedCornerShape(999.dp))
            .border(1.dp, style.border, RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = style.color,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = geistMono,
        letterSpacing = 0.02.em,
    )
}

/**
 * Each coloured tone draws its text in the full theme colour, its fill at 10% alpha and its border
 * at 30%. Accent is a little stronger at 12% and 35%. Default uses opaque neutral theme colours
 * instead.
 */
private fun ChipTone.style(): ChipStyle = when (this) {
    ChipTone.Default -> ChipStyle(WalletColors.surface2, WalletColors.textMid, WalletColors.border)
    ChipTone.Accent -> ChipStyle(WalletColors.accent.copy(alpha = 0.12f), WalletColors.accent, WalletColors.accent.copy(alpha = 0.35f))
    ChipTone.Pos -> ChipStyle(WalletColors.pos.copy(alpha = 0.10f), WalletColors.pos, WalletColors.pos.copy(alpha = 0.30f))
    ChipTone.Warn -> ChipStyle(WalletColors.warn.copy(alpha = 0.10f), WalletColors.warn, WalletColors.warn.copy(alpha = 0.30f))
    ChipTone.Neg -> ChipStyle(WalletColors.neg.copy(alpha = 0.10f), WalletColors.neg, WalletColors.neg.copy(alpha = 0.30f))
    ChipTone.Gold -> ChipStyle(WalletColors.gold.copy(alpha = 0.10f), WalletColors.gold, WalletColors.gold.copy(alpha = 0.30f))
}
