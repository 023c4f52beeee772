/*
 * Checks that Receive shows the current address as text and as a QR code encoding a bitcoin: URI,
 * and that asking for a fresh address replaces both with a new tb1q address. The QR is checked by
 * rendering the resumed activity's window and decoding it with ZXing.
 */
package com.solbevan.wallet

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.solbevan.wallet.data.BdkWallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiveTest : AppTest() {
    @Test fun showsTheAddressAndItsQrThenAFreshAddress() {
        unlockedHome()
        tap("Receive")
        val address = BdkWallet.receiveAddress!!
        waitFor(address)
        // The QR carries the address as a bitcoin: URI with no amount.
        assertEquals("bitcoin:$address", qrOnScreen())
        tapBelow("Generate a fresh address")
        // The fresh address arrives asynchronously, so the test waits until the wallet reports a
        // different one.
        rule.waitUntil(10_000) { BdkWallet.receiveAddress != address }
        val fresh = BdkWallet.receiveAddress!!
        assertTrue(fresh.startsWith("tb1q"))
        assertNotEquals(address, fresh)
        assertTrue(shows(fresh))
    }

    /** Decodes the QR code drawn on the screen. */
    private fun qrOnScreen(): String {
        val view = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single().window.decorView
        // Draws the whole decor view into an ARGB bitmap, so the QR is read from what is on
        // screen.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // RGBLuminanceSource takes packed ARGB ints, HybridBinarizer turns them black and white,
        // and QRCodeReader then decodes; decode throws if no code is found.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }
}
