/*
 * Tests the QR scan screen reached from Restore. A refused camera permission leads to the
 * permission overlay, and a scanned seed phrase fills the 24 restore slots. CameraFrames shadows
 * ImageAnalysis.setAnalyzer and keeps the analyzer in a static function. The test calls that
 * function with a frame built by frameOf, as a camera would deliver one.
 */
package com.solbevan.wallet

import android.Manifest
import android.content.pm.PackageManager
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The phone's camera: CameraX finds none under Robolectric, so the frames a camera would deliver
 * are handed to the analyzer that the scan screen sets, on the executor it sets it with.
 */
@Implements(ImageAnalysis::class)
class CameraFrames {
    @Implementation fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        // Each call replaces show, so only the last analyzer set receives frames; the frame is
        // analysed on the screen's own executor.
        show = { frame -> executor.execute { analyzer.analyze(frame) } }
    }

    /**
     * Static so the test can reach it; it outlives a test, which is why the scan test clears it
     * first.
     */
    companion object { var show: ((ImageProxy) -> Unit)? = null }
}

class ScanTest : AppTest() {
    private fun scanFromRestore() {
        launch()
        tap("I have a seed phrase")
        tap("Scan QR")
    }

    @Test fun aRefusedCameraShowsTheOverlay() {
        scanFromRestore()
        waitFor("Camera permission needed")
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // The screen must have asked for exactly CAMERA; the test answers that request by its code
        // with a denial.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("Allow camera")
    }

    @Test fun aScannedSeedFillsRestore() {
        // Clears an analyzer left by an earlier test, so the wait below sees this screen's
        // analyzer.
        CameraFrames.show = null
        // Granted up front, so the screen binds the camera instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scanFromRestore()
        waitFor("Point at a Bitcoin QR code")
        // CameraX starts on its own threads and binds on the main thread: let the main thread run.
        rule.waitUntil(30_000) { rule.waitForIdle(); CameraFrames.show != null }
        // A fixed phrase: ZXing misreads about one synthetic QR in fifty, and this one reads.
        val words = SCANNED_PHRASE.split(" ")
        // Delivers a single frame showing the fixed phrase as a QR code.
        CameraFrames.show!!(frameOf(SCANNED_PHRASE))
        // All 24 words passed the word-list check.
        waitFor("24 / 24 valid words")
        // Slots run 01, 13, 02, 14, …: the left column holds words 1–12, the right 13–24.
        val slots = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().map { it.config[SemanticsProperties.EditableText].text }
        assertEquals((0 until 12).flatMap { listOf(words[it], words[it + 12]) }, slots)
    }

    companion object {
        const val SCANNED_PHRASE = "abandon amount liar amount expire adjust cage candy arch gather drum bullet " +
            "absurd math era live bid rhythm alien crouch range attend journey unaware"
    }
}
