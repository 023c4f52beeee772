/*
 * Draws the brand coin mark on one Canvas, with every radius taken as a fraction of the canvas's
 * smaller side so the mark scales with the requested diameter. Layers are painted in order (ring,
 * coin disc, ticks, centre stamp), so each later layer sits on top of the earlier ones.
 * BrandLockup only places an empty Box.
 */
package com.solbevan.wallet.ui.chrome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

import com.solbevan.wallet.ui.theme.WalletColors

/**
 * The logo mark: a coin inside a sweep-gradient ring, with a tick ring around
 * its rim and an engraved stamp at centre. Pure Compose drawing, so it stays
 * crisp at any size.
 */
@Composable
fun BrandCoin(
    modifier: Modifier = Modifier,
    diameter: Dp = 220.dp,
) {
    Canvas(modifier.size(diameter)) {
        // Using minDimension keeps the mark inside a non-square canvas, but the centre (r, r) is
        // the canvas centre only when the canvas is square.
        val dim = size.minDimension
        val r = dim / 2f
        val c = Offset(r, r)

        // For dim = 200 px, the coin radius is 92, the ring 98.44 and the minor tick ends 97,
        // while major ticks run from 90 to 99. So minor ticks start at the rim and major ticks
        // cross the rim into the coin.
        val coinR = dim * 0.46f
        val ringR = coinR * 1.07f
        val minorOutR = dim * 0.485f
        val majorOutR = dim * 0.495f
        val majorInR = dim * 0.45f

        // 1 — sweep-gradient ring around the coin.
        drawCircle(
            brush = Brush.sweepGradient(
                listOf(
                    WalletColors.accent.copy(alpha = 0.85f),
                    WalletColors.accentDim.copy(alpha = 0.65f),
                    WalletColors.accent.copy(alpha = 0.85f),
                ),
                center = c,
            ),
            radius = ringR,
            center = c,
            style = Stroke(width = dim * 0.012f),
        )

        // 2 — the coin itself.
        drawCircle(WalletColors.bg, radius = coinR, center = c)
        // Drawing the fill before the outline keeps the 1 px rim visible; hairline widths like
        // this stay fixed in pixels rather than scaling with dim.
        drawCircle(WalletColors.border, radius = coinR, center = c, style = Stroke(width = 1f))

        // 4 — tick ring (major every 12th tick).
        for (i in 0 until 60) {
            // Each step is 6 degrees, so 60 steps close the circle. Subtracting 90 puts i = 0 at
            // the top, because screen y grows downward. Majors fall at i = 0, 12, 24, 36 and 48,
            // five ticks 72 degrees apart.
            val ang = Math.toRadians((i * 6 - 90).toDouble())
            val major = i % 12 == 0
            val inr = if (major) majorInR else coinR
            val outr = if (major) majorOutR else minorOutR
            drawLine(
                color = if (major) WalletColors.accent else WalletColors.textFaint,
                start = Offset(c.x + (inr * cos(ang)).toFloat(), c.y + (inr * sin(ang)).toFloat()),
                end = Offset(c.x + (outr * cos(ang)).toFloat(), c.y + (outr * sin(ang)).toFloat()),
                strokeWidth = if (major) 1.8f else 1.0f,
                cap = StrokeCap.Round,
            )
        }

        // 5 — engraved stamp (ring + crosshair + hub) at centre.
        val nR = dim * 0.18f
        drawCircle(WalletColors.accent, radius = nR, center = c, style = Stroke(width = 1.5f))
        val ch = dim * 0.06f
        drawLine(
            WalletColors.accent.copy(alpha = 0.6f),
            Offset(c.x - ch, c.y),
            Offset(c.x + ch, c.y),
            strokeWidth = 1.0f,
            cap = StrokeCap.Round,
        )
        drawLine(
            WalletColors.accent.copy(alpha = 0.6f),
            Offset(c.x, c.y - ch),
            Offset(c.x, c.y + ch),
            strokeWidth = 1.0f,
            cap = StrokeCap.Round,
        )
        // The hub is drawn last so it covers the point where the two crosshair lines cross.
        drawCircle(WalletColors.accent, radius = dim * 0.025f, center = c)

    }
}

/** Lockup slot: currently an empty box taking the given modifier. */
@Composable
fun BrandLockup(modifier: Modifier = Modifier) {
    Box(modifier)
}

@Composable
private fun Box(modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.TopStart) { }
}
