package com.solbevan.wallet.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Session-scoped developer / advanced toggles.
 *
 * The "simulate" flags model conditions we can't reliably reproduce
 * on a healthy dev device (disk-full, network unreachable).
 *
 * All fields are in-memory Compose state, so they reset when the
 * process restarts.
 *
 * [devUnlocked] starts false.
 */
object DevSettings {
    /**
     * mutableStateOf lets composables reading these flags recompose when they change. Nothing here
     * is saved across restarts.
     */
    var simulateLowDisk by mutableStateOf(false)
    var simulateNetworkDown by mutableStateOf(false)

    /** True once the user has unlocked developer mode. */
    var devUnlocked by mutableStateOf(false)
}
