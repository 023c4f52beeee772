package com.solbevan.wallet.screens.scan

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.solbevan.wallet.data.QrScanResult
import com.solbevan.wallet.ui.atoms.Btn
import com.solbevan.wallet.ui.atoms.BtnSize
import com.solbevan.wallet.ui.atoms.BtnVariant
import com.solbevan.wallet.ui.icons.WalletIcons
import com.solbevan.wallet.ui.theme.WalletColors
import com.solbevan.wallet.ui.theme.geist
import com.solbevan.wallet.ui.theme.geistMono
import java.util.concurrent.Executors
import kotlinx.coroutines.delay

/**
 * Camera-based QR scanner. A [QrAnalyzer] decodes frames from a CameraX
 * preview; supported Bitcoin payloads are delivered via the [onResult]
 * callback.
 *
 * If the user denies camera permission, a "permission required" overlay is
 * shown with options to ask again or cancel.
 */
@Composable
fun ScanQrScreen(onBack: () -> Unit, onResult: (String) -> Unit) {
    val context = LocalContext.current

    // This is read only on first composition. After that, only the permission launcher callback
    // changes it.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
        )
    }
    // This stays false until the first permission result arrives, so the plain "permission needed"
    // text shows while the system prompt is pending.
    var permissionDenied by remember { mutableStateOf(false) }
    // Toast for QR codes that aren't a Wallet-supported payload (URLs,
    // lightning invoices, anything unrecognised).
    // Only addresses, bitcoin: URIs, and 12–24-word seed phrases pass through
    // to onResult; everything else just shows this toast and stays put.
    var rejectionToast by remember { mutableStateOf<String?>(null) }
    var bracketsFlashRed by remember { mutableStateOf(false) }

    // This is keyed on the message text. A different message restarts the 4s timer. Setting the
    // same message again is not a state change, so the toast still clears 4s after it first
    // appeared and reappears on the next rejected decode.
    LaunchedEffect(rejectionToast) {
        if (rejectionToast != null) {
            delay(4_000)
            rejectionToast = null
        }
    }

    // Setting true while already true does not restart the effect. After the 300ms reset, the next
    // rejected decode (at least 500ms later) flashes again.
    LaunchedEffect(bracketsFlashRed) {
        if (bracketsFlashRed) {
            delay(300)
            bracketsFlashRed = false
        }
    }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasPermission = granted
        permissionDenied = !granted
    }

    // This is keyed on Unit, so the prompt is launched automatically only once per entry into
    // composition. Later requests come only from the overlay's Allow button.
    LaunchedEffect(Unit) {
        if (!hasPermission) launcher.launch(Manifest.permission.CAMERA)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The denied overlay needs an explicit refusal. Without one, the screen shows the waiting
        // text instead of the overlay.
        if (!hasPermission && permissionDenied) {
            PermissionDeniedOverlay(
                onCancel = onBack,
                onAllow = { launcher.launch(Manifest.permission.CAMERA) },
            )
        } else if (!hasPermission) {
            // Brief loading state while we wait for the permission prompt.
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Camera permission needed",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = geist,
                )
            }
        } else {
            CameraPreviewWithDecoder(
                onPayload = { payload ->
                    // Gate every decoded payload — only Bitcoin payloads
                    // (bitcoin: URI, plain address, or 12–24-word seed)
                    // propagate through. Everything else surfaces a friendly
                    // toast and keeps the camera live so the user can try
                    // again without backing out of the scanner.
                    when (classifyQr(payload)) {
                        QrKind.BitcoinUri, QrKind.BitcoinAddress, QrKind.SeedPhrase -> {
                            // Accepted payloads go to QrScanResult first and then to onResult.
                            // Rejected kinds call neither, and the camera stays bound.
                            QrScanResult.deliver(payload)
                            onResult(payload)
                        }
                        QrKind.Lightning -> {
                            rejectionToast = "Lightning invoices coming soon — try a Bitcoin address"
                            bracketsFlashRed = true
                        }
                        QrKind.Url -> {
                            rejectionToast = "This QR is a website link, not a Bitcoin address"
                            bracketsFlashRed = true
                        }
                        QrKind.Unknown -> {
                            rejectionToast = "Not a Bitcoin QR"
                            bracketsFlashRed = true
                        }
                    }
                },
            )
        }

        // Top bar with back from the scanner.
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleButton(WalletIcons.close, onClick = onBack, contentDescription = "Close")
            // This matches CircleButton's 44dp size, so SpaceBetween keeps the close button pinned
            // left with an equal-width slot on the right.
            Spacer(Modifier.size(44.dp))
        }

        // Viewfinder + caption only render on top of the live preview.
        if (hasPermission) {
            // This is drawn before the toast. Later Box children draw on top, so the toast
            // overlaps the viewfinder rather than the reverse.
            ViewfinderOverlay(flashRed = bracketsFlashRed)
        }

        // Rejection toast — sits at the bottom so the viewfinder stays
        // unobstructed. Auto-dismissed by the LaunchedEffect above.
        rejectionToast?.let { msg ->
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 56.dp)
                    .background(
                        Color.Black.copy(alpha = 0.85f),
                        shape = RoundedCornerShape(8.dp),
                    )
                    .border(
                        width = 1.dp,
                        color = WalletColors.neg.copy(alpha = 0.6f),
                        shape = RoundedCornerShape(8.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(
                    text = msg,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontFamily = geist,
                )
            }
        }
    }
}

/**
 * Rough kind-of-QR taxonomy. Used by the scanner to decide whether to
 * forward the payload or reject it with a friendly toast.
 */
private enum class QrKind {
    BitcoinAddress, BitcoinUri, SeedPhrase, Lightning, Url, Unknown,
}

private fun classifyQr(payload: String): QrKind {
    // Classification uses the trimmed text, but the caller forwards the original untrimmed payload
    // to QrScanResult and onResult.
    val trimmed = payload.trim()
    return when {
        // Checks run in order and the first match wins, so any "bitcoin:" prefix counts as a URI
        // whatever follows it.
        trimmed.startsWith("bitcoin:", ignoreCase = true) -> QrKind.BitcoinUri
        // Lightning invoices are checked explicitly before the address regexes.
        trimmed.startsWith("lnbc", ignoreCase = true) ||
        trimmed.startsWith("lntb", ignoreCase = true) ||
        trimmed.startsWith("lnbcrt", ignoreCase = true) -> QrKind.Lightning
        trimmed.startsWith("http://", ignoreCase = true) ||
        trimmed.startsWith("https://", ignoreCase = true) -> QrKind.Url
        // Bech32/Bech32m segwit + Taproot.
        trimmed.matches(Regex("^(bc1|tb1|bcrt1)[a-z0-9]{20,}$", RegexOption.IGNORE_CASE)) ->
            QrKind.BitcoinAddress
        // Legacy base58 P2PKH / P2SH.
        trimmed.matches(Regex("^[123mn][a-km-zA-HJ-NP-Z1-9]{25,34}$")) ->
            QrKind.BitcoinAddress
        // 12 to 24 lowercase ASCII words separated by whitespace — typical
        // BIP-39 surface form. No wordlist validation; this catches the
        // obvious case.
        trimmed.matches(Regex("^([a-z]{3,8}\\s+){11,23}[a-z]{3,8}$")) ->
            QrKind.SeedPhrase
        else -> QrKind.Unknown
    }
}

/**
 * Live preview + QR decoder. The analyzer runs on a single-thread
 * executor; decoded payloads are posted to onPayload on the main thread,
 * with a 500ms cooldown tracked in [lastScan] so repeated frames of the
 * same code are ignored.
 */
@Composable
private fun CameraPreviewWithDecoder(onPayload: (String) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Single-thread executor for analyzer thread. Held by remember so we
    // shut it down when the composable leaves the tree.
    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }
    // This is written on the analyzer thread and only read there. It is held in remember so the
    // cooldown survives recomposition.
    val lastScan = remember { mutableStateOf(0L) }

    DisposableEffect(Unit) {
        onDispose {
            // Only the executor is shut down here. The camera use cases stay bound to the
            // lifecycle owner passed to bindToLifecycle.
            analyzerExecutor.shutdown()
        }
    }

    // The factory runs once for this view, so the analyzer keeps the onPayload lambda from the
    // first composition.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { viewCtx ->
            val previewView = PreviewView(viewCtx).apply {
                // FILL_CENTER scales the preview to cover the view, cropping the edges rather than
                // letterboxing.
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
            val providerFuture = ProcessCameraProvider.getInstance(viewCtx)
            providerFuture.addListener({
                // The listener fires only after the future completes, so get() returns without
                // blocking the main thread.
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                val analysis = ImageAnalysis.Builder()
                    // Drop stale frames so the analyzer always sees the most
                    // recent one.
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(
                    analyzerExecutor,
                    QrAnalyzer { payload ->
                        val now = System.currentTimeMillis()
                        // 500ms cooldown so a single stationary QR doesn't
                        // re-trigger the callback on every frame.
                        if (now - lastScan.value > 500) {
                            // The timestamp is updated before classification, so rejected payloads
                            // also start the cooldown. A bad code held in view is re-reported
                            // about every 500ms.
                            lastScan.value = now
                            // Hop back to the main thread before invoking
                            // the UI callback — the analyzer thread is a
                            // background executor and Compose mutates state
                            // from main only.
                            previewView.post { onPayload(payload) }
                        }
                    },
                )
                try {
                    // ProcessCameraProvider is process-wide. Earlier bindings are cleared first so
                    // this bind starts from just preview + analysis.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        owner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis,
                    )
                } catch (_: Throwable) {
                    // Bind failures are swallowed rather than crashing —
                    // the top bar exit lets the user back out.
                }
            }, ContextCompat.getMainExecutor(viewCtx))
            previewView
        },
    )
}

/** Corner brackets with a caption below. */
@Composable
private fun ViewfinderOverlay(flashRed: Boolean = false) {
    // The brackets use WalletColors.neg only while bracketsFlashRed is true (300ms after a
    // rejection).
    val accent = if (flashRed) WalletColors.neg else WalletColors.accent
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier
                    .size(280.dp)
                    .drawBehind {
                        // Each corner is two 24dp lines meeting at the box corner. Strokes are
                        // centred on the edge, so half of the 3dp width falls outside the 280dp
                        // box.
                        val strokeW = 3.dp.toPx()
                        val cornerLen = 24.dp.toPx()
                        val w = size.width
                        val h = size.height
                        // top-left
                        drawLine(accent, Offset(0f, 0f), Offset(cornerLen, 0f), strokeW, cap = StrokeCap.Round)
                        drawLine(accent, Offset(0f, 0f), Offset(0f, cornerLen), strokeW, cap = StrokeCap.Round)
                        // top-right
                        drawLine(accent, Offset(w - cornerLen, 0f), Offset(w, 0f), strokeW, cap = StrokeCap.Round)
                        drawLine(accent, Offset(w, 0f), Offset(w, cornerLen), strokeW, cap = StrokeCap.Round)
                        // bottom-left
                        drawLine(accent, Offset(0f, h - cornerLen), Offset(0f, h), strokeW, cap = StrokeCap.Round)
                        drawLine(accent, Offset(0f, h), Offset(cornerLen, h), strokeW, cap = StrokeCap.Round)
                        // bottom-right
                        drawLine(accent, Offset(w, h - cornerLen), Offset(w, h), strokeW, cap = StrokeCap.Round)
                        drawLine(accent, Offset(w - cornerLen, h), Offset(w, h), strokeW, cap = StrokeCap.Round)
                    },
            )
            Spacer(Modifier.height(20.dp))
            Text(
                "Point at a Bitcoin QR code",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = geist,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Wallet only reads inside the box",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 10.5.sp,
                fontFamily = geistMono,
            )
        }
    }
}

@Composable
private fun PermissionDeniedOverlay(onCancel: () -> Unit, onAllow: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            WalletIcons.scan,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = Color.White.copy(alpha = 0.4f),
        )
        Spacer(Modifier.height(20.dp))
        Text(
            "Camera permission needed",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = geist,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "We use the camera only to scan QR codes. Nothing is recorded, sent, or saved.",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 14.sp,
            fontFamily = geist,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(24.dp))
        Btn(
            label = "Allow camera",
            onClick = onAllow,
            variant = BtnVariant.Primary,
            size = BtnSize.Md,
            fullWidth = true,
        )
        Spacer(Modifier.height(8.dp))
        Btn(
            label = "Cancel",
            onClick = onCancel,
            variant = BtnVariant.Ghost,
            size = BtnSize.Md,
            fullWidth = true,
        )
    }
}

@Composable
private fun CircleButton(
    icon: ImageVector,
    onClick: () -> Unit,
    contentDescription: String,
) {
    Box(
        Modifier
            .size(44.dp)
            .background(Color.Black.copy(alpha = 0.55f), CircleShape)
            .border(
                Dp(1f),
                Color.White.copy(alpha = 0.25f),
                CircleShape,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(20.dp), tint = Color.White)
    }
}
