/*
 * Encodes a string with ZXing at error correction level M and paints the module grid on a square
 * Canvas, re-encoding only when the payload changes.
 */
package com.solbevan.wallet.ui.atoms

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.floor

/**
 * The QR matrix of [payload], dark modules on white with a 4-module quiet zone so scanners read it
 * on the dark theme.
 */
@Composable
fun QrCode(payload: String, size: Dp) {
    // Width and height 0 give one matrix cell per module, quiet zone included.
    val matrix = remember(payload) {
        // encode runs inside remember, so recompositions with the same payload reuse the
        // BitMatrix.
        QRCodeWriter().encode(
            payload,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 4),
        )
    }
    Canvas(Modifier.size(size)) {
        // Filling the whole canvas white first makes the quiet zone and any leftover border white
        // too.
        drawRect(Color.White)
        // Whole-pixel modules avoid seams between neighbours; the leftover is split around them.
        val cell = floor(this.size.minDimension / matrix.width).coerceAtLeast(1f)
        // With a 300px canvas and a 29-module matrix, cell is floor(10.34) = 10 and origin is (300
        // - 290) / 2 = 5.
        val origin = (this.size.minDimension - cell * matrix.width) / 2f
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) {
                    drawRect(Color.Black, Offset(origin + x * cell, origin + y * cell), Size(cell, cell))
                }
            }
        }
    }
}
