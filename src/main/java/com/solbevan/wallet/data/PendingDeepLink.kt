package com.solbevan.wallet.data

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLDecoder

/**
 * Holds a single pending `bitcoin:` URI navigation target and prefills
 * SendDraft.recipientAddress + SendDraft.amountSats from it.
 */
object PendingDeepLink {

    /** "send" or null. Set on a consumed URI, cleared by [acknowledged]. */
    var pendingNav: String? by mutableStateOf<String?>(null)
        private set

    /**
     * Parse a `bitcoin:` URI and stage SendDraft prefills + nav target.
     * Caller is responsible for clearing [pendingNav] via [acknowledged]
     * once the screen has consumed it.
     *
     * Returns true if the URI was a recognizable bitcoin: scheme and
     * recipient was extractable.
     */
    fun consume(uri: Uri?): Boolean {
        if (uri == null || uri.scheme != "bitcoin") return false
        val schemeSpecific = uri.schemeSpecificPart ?: return false

        // BIP21 paths look like: bitcoin:<address>?key=value...
        val address = schemeSpecific.substringBefore('?').trim()
        if (address.isBlank()) return false

        val query = if ('?' in schemeSpecific) schemeSpecific.substringAfter('?') else null
        val params = query?.split('&')?.mapNotNull {
            val parts = it.split('=', limit = 2)
            if (parts.size == 2) parts[0] to (runCatching { URLDecoder.decode(parts[1], "UTF-8") }.getOrElse { parts[1] })
            else null
        }?.toMap().orEmpty()

        // Stage SendDraft prefills; amount is in BTC, stored in sats.
        SendDraft.clear()
        SendDraft.setRecipient(address)
        params["amount"]?.toDoubleOrNull()?.let { btc ->
            SendDraft.setAmount(Math.round(btc * 100_000_000).coerceAtLeast(0L).toULong())
        }
        // Other parameters are ignored.

        pendingNav = "send"
        return true
    }

    /** Screen reads [pendingNav] then calls this once it has navigated. */
    fun acknowledged() {
        pendingNav = null
    }
}
