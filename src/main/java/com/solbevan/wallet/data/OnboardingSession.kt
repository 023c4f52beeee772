package com.solbevan.wallet.data

import org.pelrador.Mnemonic
import org.pelrador.WordCount

/**
 * OnboardingSession — ephemeral holder for onboarding data.
 *
 * Security model:
 * - Seed held in volatile memory only
 * - PIN held in volatile memory until cleared
 * - Neither value is written to any file/prefs by this object
 */
object OnboardingSession {

    // ── Seed ────────────────────────────────────────────────────────────────

    private var _seedWords: List<String>? = null

    /** Non-null after generateSeed() or after loadFromVault(). */
    val seedWords: List<String>? get() = _seedWords

    /**
     * Generates a fresh 24-word BIP39 mnemonic and picks the positions to
     * verify. Does NOT persist anything.
     */
    fun generateSeed() {
        val words = Mnemonic(WordCount.WORDS24)
            .asString()
            .trim()
            .split(" ")
        _seedWords = words
        _verifyIndices = (2..23).shuffled().take(3).sorted()
    }

    /**
     * Loads an existing seed phrase into volatile memory.
     */
    fun loadFromVault(seedPhrase: String) {
        _seedWords = seedPhrase.trim().split(" ")
        // _verifyIndices is intentionally left untouched here.
    }

    /**
     * Drops the in-memory seed and verification positions.
     *
     * Note: Kotlin/JVM does not guarantee heap zeroing — this nulls the reference.
     */
    fun wipeSeed() {
        _seedWords = null
        _verifyIndices = null
    }

    // ── Verification ────────────────────────────────────────────────────────

    private var _verifyIndices: List<Int>? = null

    /**
     * The three randomly-selected word positions the user must confirm.
     * Sorted ascending for natural reading order.
     */
    val verifyIndices: List<Int>? get() = _verifyIndices

    /**
     * Returns the positions in [entries] whose answers don't match the seed words.
     * An empty list means all confirmations are correct. Without a seed, every
     * position is reported.
     */
    fun checkVerifyEntries(entries: Map<Int, String>): List<Int> {
        val seed = _seedWords ?: return entries.keys.toList()
        return entries.filter { (idx, guess) ->
            (seed.getOrNull(idx - 1) ?: "").lowercase() != guess.trim().lowercase()
        }.keys.toList()
    }

    // ── Pending PIN ──────────────────────────────────────────────────────────

    private var pendingPinValue: String? = null

    /** The PIN held briefly before use. */
    val pendingPin: String? get() = pendingPinValue

    fun setPendingPin(pin: String) { pendingPinValue = pin }

    /** Clear the pending PIN. */
    fun clearPendingPin() { pendingPinValue = null }
}
