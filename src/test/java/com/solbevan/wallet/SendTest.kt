/*
 * Drives Send from a funded Home. It covers address validation (invalid, wrong network, valid), an
 * amount above the balance, saving the recipient to the address book, and broadcast and
 * confirmation. It also covers a fee bump on a pending send, and a bitcoin: link and a scanned
 * payment QR filling the form. Chain activity goes through Standins.electrum, which mines blocks
 * and answers raw JSON-RPC calls; frameOf builds the camera frames used here and by ScanTest.
 */
package com.solbevan.wallet

import android.content.Intent
import android.net.Uri
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solbevan.wallet.data.AddressBook
import com.solbevan.wallet.data.BdkWallet
import com.solbevan.wallet.data.QrScanResult
import com.solbevan.wallet.data.SendDraft
import com.solbevan.wallet.screens.scan.QrAnalyzer
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import standin.Standins

class SendTest : AppTest() {
    /**
     * Editable fields in semantics tree order: 0 is the recipient and 1 is the amount.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    // Robolectric lays out a dialog holding a text field wider than 320dp in an endless loop
    // (robolectric/robolectric#8460); the save dialog has one.
    @Config(qualifiers = "w320dp-h914dp")
    @Test fun sendRefusesBadAddressesThenBroadcastsAndConfirms() {
        fundedHome()
        tap("Send")
        waitFor("Step 1 of 2")
        field(0).performTextInput("tb1qnotanaddress")
        waitFor("Invalid")
        // A bc1 address is well formed but belongs to mainnet, so it is refused as the wrong
        // network.
        field(0).performTextReplacement("bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4")
        waitFor("Wrong net")
        assertTrue(shows("switch network"))
        field(0).performTextReplacement(TESTNET_ADDR)
        waitFor("Valid")
        // 60 BTC exceeds the 50 BTC from fundedHome's one coinbase, so Review stays disabled.
        field(1).performTextInput("60")
        waitFor("More than your", substring = true)
        rule.onAllNodes(hasText("Review")).onFirst().assertIsNotEnabled()
        // 0.29 BTC fits the balance and matches the amount checked on review.
        field(1).performTextReplacement("0.29")
        tapBelow("Economy")
        tapBelow("Save to book")
        // The save dialog's label field is the last editable node.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Shop")
        tap("Save")
        waitFor("Saved")
        assertEquals("Shop", AddressBook.find(TESTNET_ADDR)?.label)
        tapBelow("Review")
        waitFor("0.29000000")
        // The Economy choice shows here as 1 sat/vB.
        assertTrue(shows("1 sat/vB", substring = true))
        tap("Send now")
        waitFor("Broadcast.", 60_000)
        val txid = SendDraft.lastTxid!!
        assertTrue(shows(txid))
        // The stand-in holds it in its mempool until a block is mined.
        assertFalse(Standins.electrum.handle(getTx(txid)).contains("error"))
        Standins.electrum.mine(1)
        tapBelow("Back to Home")
        tap("Sync now")
        // first throws if the txid is missing from the wallet's list, so the sync must have seen
        // the send.
        rule.waitUntil(60_000) { BdkWallet.transactions.first { it.txid == txid }.confirmationTime != null }
        assertFalse(shows("pending ·", substring = true))
    }

    @Test fun feeBumpReplacesAPendingSendAndAConfirmedOneOffersNone() {
        fundedHome()
        // Sends 0.1 BTC at 1 sat/vB without the UI, leaving a pending transaction to bump.
        val txid = runBlocking { BdkWallet.sendTo(TESTNET_ADDR, 10_000_000u, 1f) }
        tap("pending · waiting for confirmation")
        tapBelow("Bump fee")
        tap("Confirm replacement")
        waitFor("BUMPED →", 60_000, substring = true)
        // After the bump, the only unconfirmed transaction is the replacement.
        val replacement = BdkWallet.transactions.first { it.confirmationTime == null }.txid
        assertTrue(replacement != txid)
        // The status shows the first 8 characters of the replacement's txid, followed by an
        // ellipsis.
        assertTrue(shows("BUMPED → ${replacement.take(8)}…"))
        Standins.electrum.mine(1)
        tapBelow("Done")
        tap("Sync now")
        rule.waitUntil(60_000) { BdkWallet.transactions.none { it.confirmationTime == null } }
        // Outgoing rows start with a minus sign, so this opens the confirmed send.
        tapBelow("−", substring = true) // the send's row
        waitFor("CONFIRMED")
        // A confirmed send offers no fee bump.
        assertFalse(shows("Bump fee"))
    }

    @Test fun bitcoinLinkOpensSendPrefilledOnceTheWalletLoads() {
        storedWallet()
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("bitcoin:$TESTNET_ADDR?amount=0.29")))
        pin(PIN)
        waitFor("Step 1 of 2", 60_000)
        assertTrue(shows(TESTNET_ADDR))
        // amount=0.29 BTC is 0.29 × 100,000,000 = 29,000,000 sats.
        assertEquals(29_000_000uL, SendDraft.amountSats)
        // Back on Home, a recreated activity (its intent still holding the link) stays there.
        tap("Back")
        waitFor("Receive")
        // The link is handled once, so recreating with the same intent must not reopen Send.
        recreate()
        assertFalse(shows("Step 1 of 2"))
    }

    @Test fun scannedPaymentQrFillsTheRecipient() {
        storedWallet()
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("bitcoin:$TESTNET_ADDR")))
        pin(PIN)
        waitFor("Step 1 of 2", 60_000)
        // Clears the recipient that came from the link, so only the scan can refill it.
        field(0).performTextReplacement("")
        assertFalse(shows(TESTNET_ADDR))
        // A camera's frame pads each row but the last.
        QrAnalyzer { QrScanResult.deliver(it) }.analyze(frameOf("bitcoin:$TESTNET_ADDR?amount=0.01", rowPadding = 16))
        waitFor(TESTNET_ADDR)
        assertTrue(shows("Valid"))
    }

    /**
     * A raw Electrum JSON-RPC request for the transaction with this txid.
     */
    private fun getTx(txid: String) = """{"id":1,"method":"blockchain.transaction.get","params":["$txid"]}"""
}

/** A camera frame whose luminance plane shows [text] as a QR code, rows [rowPadding] bytes apart. */
fun frameOf(text: String, rowPadding: Int = 0): ImageProxy {
    // QRCodeWriter returns a bit matrix at least 300 by 300, in which set bits are dark modules.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
    val stride = m.width + rowPadding
    // Byte it lies in row it / stride and column it % stride. Padding bytes and dark modules are
    // 0, and light ones are -1 (0xFF). The last row has no padding: with width 300 and rowPadding
    // 16, stride is 316 and the size is 316 × 299 + 300 = 94,784.
    val luma = ByteArray(stride * (m.height - 1) + m.width) { if (it % stride >= m.width || m[it % stride, it / stride]) 0 else -1 }
    // A dynamic proxy that answers each call by method name alone; any method not listed answers
    // null.
    fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ -> answer(method.name) })
    val plane = proxy(ImageProxy.PlaneProxy::class.java) {
        // One plane with pixel stride 1 gives the luminance bytes directly.
        when (it) { "getBuffer" -> ByteBuffer.wrap(luma); "getRowStride" -> stride; "getPixelStride" -> 1; else -> null }
    }
    return proxy(ImageProxy::class.java) {
        // getPlanes returns only this luminance plane, and width and height are the matrix's.
        when (it) { "getPlanes" -> arrayOf(plane); "getWidth" -> m.width; "getHeight" -> m.height; else -> null }
    }
}
