package com.solbevan.wallet.screens.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

internal class QrAnalyzer(
    private val onDecoded: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    private val reader = QRCodeReader()
    /**
     * TRY_HARDER spends more time per frame in exchange for finding harder codes.
     */
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    override fun analyze(image: ImageProxy) {
        try {
            // Plane 0 is the luminance plane, the only data decoding uses.
            val plane = image.planes[0]
            val buffer = plane.buffer
            val data = ByteArray(buffer.remaining())
            buffer.get(data)
            // Rows are rowStride apart; only the image's width of each is scanned, so row padding
            // is skipped and a last row without padding still fits.
            val source = PlanarYUVLuminanceSource(
                data, plane.rowStride, image.height,
                0, 0, image.width, image.height, false,
            )
            val bmp = BinaryBitmap(HybridBinarizer(source))
            val result = reader.decode(bmp, hints)
            onDecoded(result.text)
        } catch (_: Throwable) {
            // No QR in this frame — keep looping.
        } finally {
            // Closing the frame lets CameraX deliver the next one.
            image.close()
            reader.reset()
        }
    }
}
