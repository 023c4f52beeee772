package com.solbevan.wallet.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Seed phrase and PIN hash persistence, encrypted at rest by [EncryptedSharedPreferences]
 * backed by an Android Keystore MasterKey.
 */
object SeedVault {

    private const val PREFS_FILE = "wallet_vault_v1"
    private const val KEY_SEED = "seed_words"
    private const val KEY_PIN_HASH = "pin_hash"
    // PIN encrypted with the biometric-bound Keystore key, plus its GCM IV.
    private const val KEY_BIO_PIN_CT = "bio_pin_ciphertext"
    private const val KEY_BIO_PIN_IV = "bio_pin_iv"
    private const val BIO_KEY_ALIAS = "wallet_biometric_pin_v1"
    // Only present alongside legacy SHA-256 PIN hashes; removed when the hash is migrated.
    private const val KEY_PIN_SALT = "pin_salt"

    @Volatile private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        // Later calls do nothing, so the first Context given is the one kept.
        if (prefs != null) return
        val mk = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            ctx,
            PREFS_FILE,
            mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * This is false before init().
     */
    fun exists(): Boolean = prefs?.contains(KEY_SEED) == true

    /** Replaces any existing seed + PIN. The PIN is stored as a [PinPolicy.hash]. */
    suspend fun store(seedPhrase: String, pin: String) = withContext(Dispatchers.IO) {
        val hash = PinPolicy.hash(pin)
        // The salt is removed because Argon2 hashes don't use it. apply() writes to disk
        // asynchronously, but later reads in this process see the new values at once.
        requirePrefs().edit()
            .putString(KEY_SEED, seedPhrase)
            .putString(KEY_PIN_HASH, hash)
            .remove(KEY_PIN_SALT)
            .apply()
    }

    /**
     * Returns the seed phrase if `pin` matches the stored hash, null otherwise.
     * Supports Argon2 hashes and legacy salted SHA-256 hashes (migrated on successful unlock).
     */
    suspend fun unlock(pin: String): String? = withContext(Dispatchers.IO) {
        val p = prefs ?: return@withContext null
        val stored = p.getString(KEY_PIN_HASH, null) ?: return@withContext null
        if (PinPolicy.isArgon2Hash(stored)) {
            if (PinPolicy.verify(pin, stored)) p.getString(KEY_SEED, null) else null
        } else {
            // A non-Argon2 hash can only be checked with its salt, so a legacy hash without a
            // stored salt never unlocks.
            val salt = p.getString(KEY_PIN_SALT, null)?.let { hexToBytes(it) } ?: return@withContext null
            if (legacyHashPin(pin, salt) != stored) return@withContext null
            val seed = p.getString(KEY_SEED, null)
            if (seed != null) {
                // Migration happens only when a seed exists. The new hash and the salt removal go
                // in one edit, so an Argon2 hash is never left paired with a legacy salt.
                p.edit().putString(KEY_PIN_HASH, PinPolicy.hash(pin)).remove(KEY_PIN_SALT).apply()
            }
            seed
        }
    }

    /**
     * Change the PIN without exposing the seed phrase outside this method.
     */
    suspend fun changePin(currentPin: String, newPin: String): Boolean = withContext(Dispatchers.IO) {
        // A wrong current PIN returns false with nothing changed. A legacy hash may already be
        // migrated here, before store() overwrites it.
        val seed = unlock(currentPin) ?: return@withContext false
        store(seed, newPin)
        // PIN changed; the stored biometric PIN is now stale. Force re-enrollment.
        if (isBiometricEnabled()) disableBiometric()
        true
    }

    /**
     * Deletes the seed + PIN entries and drops the biometric KeyStore key.
     */
    fun wipe() {
        // Clearing drops every entry, biometric ones included. Deleting the key inside runCatching
        // means a missing key or keystore error can't stop the wipe.
        prefs?.edit()?.clear()?.apply()
        runCatching {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            ks.deleteEntry(BIO_KEY_ALIAS)
        }
    }

    // ---- Biometric unlock ---------------------------------------------------
    //
    // Flow:
    //   enroll: user types PIN → BiometricPrompt → authorised Cipher → encrypt PIN
    //           with that cipher → store ciphertext + IV in EncryptedSharedPreferences
    //   unlock: BiometricPrompt presents existing cipher → decrypt stored ciphertext
    //           with that cipher → call SeedVault.unlock(pin).
    //
    // The AES-GCM key lives in AndroidKeyStore and is only usable after the user
    // has authenticated.

    /** Whether a biometric-bound PIN has been enrolled. */
    fun isBiometricEnabled(): Boolean =
        prefs?.contains(KEY_BIO_PIN_CT) == true

    /** The cipher to hand to BiometricPrompt for enrollment (encrypt direction). */
    fun biometricEncryptCipher(): Cipher {
        val key = getOrCreateBiometricKey()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key)
        }
    }

    /**
     * The cipher to hand to BiometricPrompt for unlock (decrypt direction).
     * Uses the IV stored at enrollment. Returns null if the wallet isn't enrolled
     * or if the biometric enrollment changed in a way that invalidated the key.
     */
    fun biometricDecryptCipher(): Cipher? {
        val p = prefs ?: return null
        val ivB64 = p.getString(KEY_BIO_PIN_IV, null) ?: return null
        val iv = decodeBase64(ivB64)
        // Any failure loading the key is treated as "no key".
        val key: SecretKey = runCatching { existingBiometricKey() }.getOrNull() ?: return null
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                // The IV and the 128-bit tag length must match the values used at enrollment, or
                // decryption fails its tag check.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            // User enrolled a new biometric — the stored PIN ciphertext is orphaned.
            // Drop it and let the caller see null (→ fall through to PIN-only unlock).
            disableBiometric()
            // The key is deleted too, so the next enrollment generates a fresh one.
            null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Called after BiometricPrompt succeeds with the encrypt cipher. Encrypts
     * `pin` with the authorised cipher and persists the ciphertext.
     */
    fun enableBiometricWithAuthorisedCipher(cipher: Cipher, pin: String) {
        val p = requirePrefs()
        // If the cipher wasn't authorised this throws, and nothing is stored.
        val ct = cipher.doFinal(pin.toByteArray(Charsets.UTF_8))
        // No IV was passed at init, so the provider generated one. It must be stored with the
        // ciphertext, or biometricDecryptCipher() can't rebuild the cipher.
        val iv = cipher.iv
        p.edit()
            .putString(KEY_BIO_PIN_CT, encodeBase64(ct))
            .putString(KEY_BIO_PIN_IV, encodeBase64(iv))
            .apply()
    }

    /**
     * Called after BiometricPrompt succeeds with the decrypt cipher. Decrypts
     * the stored PIN and returns it so the caller can call `unlock(pin)`.
     */
    fun decryptPinWithAuthorisedCipher(cipher: Cipher): String? {
        val p = prefs ?: return null
        val ct = p.getString(KEY_BIO_PIN_CT, null) ?: return null
        val ctBytes = decodeBase64(ct)
        return try {
            // A tag mismatch or an unauthorised cipher throws here and is reported as null.
            String(cipher.doFinal(ctBytes), Charsets.UTF_8)
        } catch (e: Throwable) {
            null
        }
    }

    /** Remove biometric enrollment and its KeyStore key. */
    fun disableBiometric() {
        prefs?.edit()
            ?.remove(KEY_BIO_PIN_CT)
            ?.remove(KEY_BIO_PIN_IV)
            ?.apply()
        runCatching {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            ks.deleteEntry(BIO_KEY_ALIAS)
        }
    }

    // ---- Keystore key helpers ----------------------------------------------

    private fun getOrCreateBiometricKey(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (ks.containsAlias(BIO_KEY_ALIAS)) {
            // An existing key is reused with the settings it was generated with, not those in the
            // spec below.
            return (ks.getEntry(BIO_KEY_ALIAS, null) as KeyStore.SecretKeyEntry).secretKey
        }
        val gen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        // Adding a biometric invalidates this key. Decrypt init then throws
        // KeyPermanentlyInvalidatedException.
        val spec = KeyGenParameterSpec.Builder(
            BIO_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // Android 11+: require strong biometric authentication for every
                // use of the key (timeout 0).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG,
                    )
                }
            }
            .build()
        gen.init(spec)
        return gen.generateKey()
    }

    private fun existingBiometricKey(): SecretKey? {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!ks.containsAlias(BIO_KEY_ALIAS)) return null
        return (ks.getEntry(BIO_KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
    }

    private fun encodeBase64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decodeBase64(s: String): ByteArray =
        Base64.decode(s, Base64.NO_WRAP)

    // ---- Helpers ----

    private fun requirePrefs(): SharedPreferences =
        prefs ?: error("SeedVault.init(context) must be called before any other method")

    /**
     * 100-round salted SHA-256 stretch, used only to verify legacy PIN hashes.
     * Do not use for new PIN hashing — use [PinPolicy.hash] instead.
     */
    internal fun legacyHashPin(pin: String, salt: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The first round hashes the salt bytes followed by the UTF-8 PIN. Each of the next 99
        // rounds hashes the previous 32-byte digest. The result is 64 hex characters.
        var input = salt + pin.toByteArray(Charsets.UTF_8)
        repeat(100) {
            input = digest.digest(input)
        }
        return input.toHex()
    }

    /**
     * Each byte becomes two lowercase hex digits, so the output compares equal to stored legacy
     * hashes as strings.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun hexToBytes(hex: String): ByteArray =
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
