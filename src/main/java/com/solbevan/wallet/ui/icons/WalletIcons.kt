/*
 * Builds every wallet icon as a single black-filled path on a 24 by 24 viewport, using two
 * PathBuilder helpers: polygon for straight-edged shapes and ellipse for round ones.
 */
package com.solbevan.wallet.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Placeholder art: each icon is one solid shape on a 24x24 viewport, filled black so that the
 * Icon tint colours it.
 */
object WalletIcons {
    val back = solidIcon("back") { polygon(16f, 4f, 6f, 12f, 16f, 20f) }
    val forward = solidIcon("forward") { polygon(8f, 4f, 18f, 12f, 8f, 20f) }
    val check = solidIcon("check") { ellipse(12f, 12f, 9f, 9f) }
    val close = solidIcon("close") {
        // Twelve points tracing an X with arms two units wide.
        polygon(5f, 7f, 7f, 5f, 12f, 10f, 17f, 5f, 19f, 7f, 14f, 12f, 19f, 17f, 17f, 19f, 12f, 14f, 7f, 19f, 5f, 17f, 10f, 12f)
    }
    val plus = solidIcon("plus") {
        // Twelve points tracing a plus sign whose arms are four units wide.
        polygon(10f, 4f, 14f, 4f, 14f, 10f, 20f, 10f, 20f, 14f, 14f, 14f, 14f, 20f, 10f, 20f, 10f, 14f, 4f, 14f, 4f, 10f, 10f, 10f)
    }
    val external = solidIcon("external") { polygon(8f, 4f, 20f, 4f, 20f, 16f) }
    val eye = solidIcon("eye") { ellipse(12f, 12f, 10f, 6f) }
    val eyeOff = solidIcon("eyeOff") { polygon(4f, 18f, 18f, 4f, 20f, 6f, 6f, 20f) }
    val fingerprint = solidIcon("fingerprint") { ellipse(12f, 12f, 6f, 9f) }
    val lock = solidIcon("lock") { polygon(5f, 5f, 19f, 5f, 19f, 19f, 5f, 19f) }
    val refresh = solidIcon("refresh") {
        polygon(9f, 3f, 15f, 3f, 21f, 9f, 21f, 15f, 15f, 21f, 9f, 21f, 3f, 15f, 3f, 9f)
    }
    val scan = solidIcon("scan") { polygon(7f, 3f, 17f, 3f, 22f, 12f, 17f, 21f, 7f, 21f, 2f, 12f) }
    val shield = solidIcon("shield") { polygon(12f, 2f, 20f, 5f, 20f, 12f, 12f, 22f, 4f, 12f, 4f, 5f) }
    val warning = solidIcon("warning") { polygon(12f, 3f, 22f, 20f, 2f, 20f) }
}

/**
 * The 24dp default size equals the 24-unit viewport, so one path unit is one dp before any
 * resizing.
 */
internal fun solidIcon(name: String, draw: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black), pathBuilder = draw)
        .build()

/** Closed polygon through the given x, y pairs. */
internal fun PathBuilder.polygon(vararg xy: Float) {
    // xy needs at least one pair and an even count, or xy[i + 1] goes out of range.
    moveTo(xy[0], xy[1])
    // Six values draw lines to points 2-3 and 4-5, and close() adds the edge back to the first
    // point.
    for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
    close()
}

private fun PathBuilder.ellipse(cx: Float, cy: Float, rx: Float, ry: Float) {
    moveTo(cx - rx, cy)
    // Two half arcs are needed because an arc whose end equals its start draws nothing.
    arcTo(rx, ry, 0f, false, true, cx + rx, cy)
    arcTo(rx, ry, 0f, false, true, cx - rx, cy)
    close()
}
