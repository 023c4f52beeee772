package com.solbevan.wallet.nav

/**
 * Single source of truth for navigation destinations.
 */
object Routes {
    // Onboarding
    const val WELCOME = "welcome"
    const val PRE_SEED = "pre-seed"
    const val SEED_DISPLAY = "seed-display"
    const val SEED_VERIFY = "seed-verify"
    const val PIN_SET = "pin-set"
    const val BIOMETRIC_ENROL = "biometric-enrol"
    const val RESTORE = "restore"

    // Main app (post-onboarding)
    const val HOME = "home"
    const val RECEIVE = "receive"
    const val SEND = "send"
    const val SEND_REVIEW = "send-review"
    const val SCAN_QR = "scan-qr"
    const val ACTIVITY = "activity"

    // Settings + sub-screens.
    const val SETTINGS = "settings"
    /**
     * These carry no arguments, so each string is the complete route.
     */
    const val NETWORK_DETAIL = "settings/network"
    const val SEED_REVEAL = "settings/seed-reveal"
    const val ADDRESS_BOOK = "settings/address-book"
    const val CHANGE_PIN = "settings/change-pin"
    const val COINS = "settings/coins"
    const val ENABLE_BIOMETRIC = "settings/enable-biometric"
    const val SEED_REAUTH = "settings/seed-reauth"
    const val MAINNET_WARNING = "settings/mainnet-warning"

    // Tx detail. Single argument: txid. Use routes built with [txDetail]
    // so the argument key stays in one place.
    const val TX_DETAIL = "tx/{txid}"

    /**
     * Must keep the "tx/" prefix in step with TX_DETAIL so the built route matches that pattern;
     * txDetail("abc") gives "tx/abc", with "abc" filling {txid}.
     */
    fun txDetail(txid: String): String = "tx/$txid"

    // Auth: lock screen.
    const val LOCK = "lock"
}
