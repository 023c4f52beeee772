/*
 * Draws a clickable rounded button as a Row. It looks up colours from the variant and sizes from
 * the size, then applies them to the caller's modifier in order: optional full width, fixed
 * height, fill, border, click handling and horizontal padding. When disabled, the fill and label
 * drop to half alpha, the border drops to 0.4 alpha, and clicks are switched off. The optional
 * leading and trailing slots sit on either side of the label, spaced by the size's gap.
 */
package com.solbevan.wallet.ui.atoms

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.WalletRadius
import com.solbevan.wallet.ui.theme.geist

/** Consistent button with dimmed disabled styling and optional leading/trailing slots. */
@Composable
fun Btn(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: BtnVariant = BtnVariant.Primary,
    size: BtnSize = BtnSize.Md,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // Unpacks the BtnStyle data class into its three colours, in declaration order.
    val (bg, fg, border) = colors(variant)
    val m = metrics(size)
    // Only the fill and label use this factor. Color.copy sets alpha outright rather than scaling
    // it, so Danger's 0.5-alpha border becomes 0.4 when disabled.
    val dim = 0.5f
    Row(
        modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .height(m.height)
            .background(if (enabled) bg else bg.copy(alpha = dim), RoundedCornerShape(WalletRadius.md))
            .border(1.dp, if (enabled) border else border.copy(alpha = 0.4f), RoundedCornerShape(WalletRadius.md))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(m.padding),
        horizontalArrangement = Arrangement.spacedBy(m.gap, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Runs the slot in the Row's scope, so slot content can use RowScope modifiers such as
        // weight or align.
        leading?.invoke(this)
        Text(label, color = if (enabled) fg else fg.copy(alpha = dim), fontSize = m.fontSize, fontWeight = FontWeight.Medium, fontFamily = geist)
        trailing?.invoke(this)
    }
}

private data class BtnStyle(val bg: Color, val fg: Color, val border: Color)

/**
 * Because this is a `when` expression, a new BtnVariant needs its own branch here or the code
 * won't compile.
 */
private fun colors(variant: BtnVariant): BtnStyle = when (variant) {
    BtnVariant.Primary -> BtnStyle(WalletColors.accent, WalletColors.accentInk, WalletColors.accent)
    BtnVariant.Secondary -> BtnStyle(WalletColors.surface2, WalletColors.text, WalletColors.borderHi)
    BtnVariant.Outline -> BtnStyle(Color.Transparent, WalletColors.text, WalletColors.borderHi)
    BtnVariant.Ghost -> BtnStyle(Color.Transparent, WalletColors.text, Color.Transparent)
    BtnVariant.Gold -> BtnStyle(WalletColors.gold, WalletColors.accentInk, WalletColors.gold)
    BtnVariant.Danger -> BtnStyle(Color.Transparent, WalletColors.neg, WalletColors.neg.copy(alpha = 0.5f))
}

private data class BtnMetrics(val height: Dp, val padding: PaddingValues, val gap: Dp, val fontSize: TextUnit)

/**
 * Padding is horizontal only. The fixed height and vertical centring place the content, so Md
 * gives a 48dp-tall button with 18dp sides and 10dp between slot and label.
 */
private fun metrics(size: BtnSize): BtnMetrics = when (size) {
    BtnSize.Sm -> BtnMetrics(40.dp, PaddingValues(horizontal = 14.dp), 8.dp, 13.sp)
    BtnSize.Md -> BtnMetrics(48.dp, PaddingValues(horizontal = 18.dp), 10.dp, 14.sp)
    BtnSize.Lg -> BtnMetrics(56.dp, PaddingValues(horizontal = 22.dp), 10.dp, 15.sp)
}
