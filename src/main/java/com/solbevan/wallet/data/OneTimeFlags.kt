package com.solbevan.wallet.data

import android.content.Context

/**
 * One-time per-install flags for soft nudges (tip bars, intro callouts,
 * dismissible warnings), stored in their own SharedPreferences file.
 */
object OneTimeFlags {
    private const val PREFS_FILE = "nudges_v1"

    enum class Flag(val key: String) {
        /** Receive screen intro callout. */
        SeenReceiveIntroNudge("receive_intro_seen"),

        /** Send screen tip. */
        SeenSendSaveTipNudge("send_save_tip_seen"),

        /** Mainnet welcome nudge. */
        SeenMainnetWelcomeNudge("mainnet_welcome_seen"),
    }

    fun isSeen(ctx: Context, flag: Flag): Boolean {
        return ctx.applicationContext
            .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getBoolean(flag.key, false)
    }

    fun markSeen(ctx: Context, flag: Flag) {
        ctx.applicationContext
            .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(flag.key, true).apply()
    }

    /** Clear all flags so every nudge re-fires. */
    fun resetAll(ctx: Context) {
        ctx.applicationContext
            .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }
}
