/*
 * Keeps the hosting activity's window marked FLAG_SECURE while any caller of ScreenshotBlock is in
 * composition. The Compose context is unwrapped to its Activity. A file-wide counter goes up on
 * entry and down on disposal, so only the last caller to leave clears the flag. A context with no
 * Activity behind it changes neither the count nor the flags.
 */
package com.solbevan.wallet.ui.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Number of composed ScreenshotBlock callers. The incoming screen registers before the outgoing
 * one is disposed, so the flag is only cleared when the last one leaves. Touched on the main
 * thread only.
 */
private var secureScreens = 0

/** Keeps FLAG_SECURE on the activity window (no screenshots, blank in recents) while composed. */
@Composable
fun ScreenshotBlock() {
    val window = LocalContext.current.findActivity()?.window
    // Keyed on the window, so a different window first disposes the old effect, which decrements
    // the count for it, before registering on the new one.
    DisposableEffect(window) {
        if (window != null) {
            secureScreens++
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        onDispose {
            if (window != null) {
                secureScreens--
                if (secureScreens == 0) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}

/**
 * Unwraps ContextWrapper layers one baseContext at a time until an Activity appears, and returns
 * null if the chain ends without one; tailrec turns the walk into a loop.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
