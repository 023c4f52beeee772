package com.solbevan.wallet.data

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * PIN hashing and failed-attempt throttling.
 *
 * Storage = Argon2id with m=64 MiB / t=3 / p=1.
 *
 * Storage layout: argon2id:64m:3:1:<b64-salt>:<b64-hash>. Decoded via [verify].
 */
object PinPolicy {
    /**
     * Consecutive failed unlock attempts at which [lockoutFor] stops returning a delay;
     * the caller decides what to do once it is reached.
     */
    const val WIPE_THRESHOLD = 20

    /**
     * Renaming this file resets every stored fail count and lockout deadline.
     */
    private const val PREFS_FILE = "pin_attempts_v1"
    private const val KEY_LOCKED_UNTIL_MS = "locked_until_ms"
    private const val KEY_FAILS = "consecutive_fails"

    /** No lockout for the first 4 failed attempts; see [lockoutFor] for escalation. */
    private const val LOCKOUT_5_MS = 30_000L            // from 5th fail → 30 s
    private const val LOCKOUT_10_MS = 5 * 60_000L       // from 10th fail → 5 min
    private const val LOCKOUT_15_MS = 60 * 60_000L      // from 15th fail → 1 hour

    /**
     * Delay (ms) to wait after the [n]th consecutive failure. Null below 5 fails and at
     * [WIPE_THRESHOLD] or more.
     */
    fun lockoutFor(n: Int): Long? = when {
        // Checked first, so 20 or more fails yield null rather than the 1-hour delay; branches run
        // from the highest threshold down.
        n >= WIPE_THRESHOLD -> null
        n >= 15 -> LOCKOUT_15_MS
        n >= 10 -> LOCKOUT_10_MS
        n >= 5 -> LOCKOUT_5_MS
        else -> null
    }

    /** Argon2id hash of [pin] with a freshly-generated 16-byte salt. */
    fun hash(pin: String): String {
        // A fresh salt per call makes hashing the same PIN twice give different strings; verify
        // reads the salt back from the stored string.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val out = argon2(pin, salt)
        // The parameter fields are fixed text that verify never reads; it always uses the
        // constants in argon2, so changing those breaks every stored hash.
        return "argon2id:64m:3:1:" + b64(salt) + ":" + b64(out)
    }

    /** True iff [pin] hashes to [stored] under the embedded salt. */
    fun verify(pin: String, stored: String): Boolean {
        if (stored.startsWith("argon2id:")) {
            val parts = stored.split(":")
            // The standard Base64 alphabet has no ':', so a well-formed string always splits into
            // exactly six fields.
            if (parts.size != 6) return false
            val salt = unb64(parts[4])
            val expected = unb64(parts[5])
            return constantTimeEquals(expected, argon2(pin, salt))
        }
        return false
    }

    /** True for hashes in the current Argon2id format. */
    fun isArgon2Hash(stored: String): Boolean = stored.startsWith("argon2id:")

    /** Argon2id with 64 MiB memory, 3 passes, 1 lane and a 32-byte output. */
    private fun argon2(pin: String, salt: ByteArray): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withSalt(salt)
            .withParallelism(1)
            .withMemoryAsKB(65536)
            .withIterations(3)
            .build()
        val gen = Argon2BytesGenerator()
        gen.init(params)
        val out = ByteArray(32)
        // A fixed UTF-8 encoding keeps the same PIN producing the same bytes whatever the default
        // charset.
        gen.generateBytes(pin.toByteArray(Charsets.UTF_8), out)
        return out
    }

    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)

    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var result = 0
        // OR collects any differing bit with no early exit, so run time does not depend on where
        // the first mismatch is.
        for (i in a.indices) result = result or (a[i].toInt() xor b[i].toInt())
        return result == 0
    }

    // ---- throttle persistence ----

    /**
     * Outcome of the unlock state machine.
     *
     *  - [Ok]: the PIN passed AND [seedPhrase] is the decrypted contents.
     *  - [WrongPin]: PIN was wrong but the wipe threshold hasn't been hit. [failsSoFar] is
     *    the total consecutive-fail count after this attempt (so the UI can surface escalation).
     *  - [LockedOut]: caller must wait until [until] (epoch ms) before retrying.
     *  - [Wiped]: the wallet has been wiped.
     */
    sealed class UnlockOutcome {
        data class Ok(val seedPhrase: String) : UnlockOutcome()
        data class WrongPin(val failsSoFar: Int) : UnlockOutcome()
        data class LockedOut(val until: Long) : UnlockOutcome()
        object Wiped : UnlockOutcome()
    }

    /**
     * Returns the epoch-ms time the next attempt is allowed, or null if attempts are free.
     * Pure read; safe to call before showing the keypad on a cold start.
     */
    fun lockedUntil(ctx: Context): Long? {
        val p = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val until = p.getLong(KEY_LOCKED_UNTIL_MS, 0L)
        // A deadline in the past, or the 0 left by success or reset, counts as not locked.
        return if (until > System.currentTimeMillis()) until else null
    }

    fun consecutiveFails(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getInt(KEY_FAILS, 0)

    /** Reset on a successful unlock. */
    fun recordSuccess(ctx: Context) {
        ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
            .remove(KEY_FAILS)
            .remove(KEY_LOCKED_UNTIL_MS)
            .apply()
    }

    /**
     * Bump fail count + apply the escalating lockout. Returns the new fail count and the
     * lockout delay (null if none): the caller decides whether to wipe (≥[WIPE_THRESHOLD])
     * or surface the lockout deadline.
     */
    fun recordFail(ctx: Context): Pair<Int, Long?> {
        val p = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing key reads as 0, so the first fail is recorded as 1.
        val newN = p.getInt(KEY_FAILS, 0) + 1
        val lockMs = lockoutFor(newN)
        p.edit()
            .putInt(KEY_FAILS, newN)
            .putLong(KEY_LOCKED_UNTIL_MS, if (lockMs != null) now + lockMs else 0L)
            .apply()
        return newN to lockMs
    }

    /** Wipe the prefs file wholesale. */
    fun resetAttempts(ctx: Context) {
        ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
