package com.solbevan.wallet.data

import android.content.Context
import com.solbevan.wallet.R

/**
 * BIP-39 English wordlist loader + helpers used by the seed-entry UI.
 *
 * The wordlist is the English list vendored at `res/raw/bip39_english`.
 * We only use it for UI assistance — autocomplete suggestions and
 * offline validation feedback.
 */
object Bip39 {

    /**
     * Written once under the lock in load(); later calls return the cached value.
     */
    @Volatile
    private var loaded: Loaded? = null

    private data class Loaded(val list: List<String>, val set: Set<String>)

    @Synchronized
    private fun load(ctx: Context): Loaded {
        loaded?.let { return it }
        val resId = R.raw.bip39_english
        val stream = ctx.applicationContext.resources.openRawResource(resId)
        /**
         * Lines are trimmed and blank lines dropped, so a trailing newline or padded line never
         * becomes an entry.
         */
        val list = stream.bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() }.toList()
        }
        /**
         * The list keeps file order for prefix search; the set gives constant-time membership
         * checks.
         */
        val result = Loaded(list = list, set = list.toHashSet())
        loaded = result
        return result
    }

    /** Returns true if [word] is a valid BIP-39 word. */
    fun isWord(ctx: Context, word: String): Boolean {
        // Canonical BIP-39 wordlist is strict lowercase ASCII, so a
        // locale-insensitive lowercase is the right normalisation here.
        val needle = word.trim().lowercase()
        val l = load(ctx)
        return l.set.contains(needle)
    }

    /**
     * Return up to [limit] BIP-39 words that start with [prefix].
     * The prefix is trimmed and lowercased before matching. Returns an
     * empty list if [prefix] is blank — caller should hide the suggestion
     * strip in that case rather than show a random slice.
     */
    fun suggestions(ctx: Context, prefix: String, limit: Int = 6): List<String> {
        val p = prefix.trim().lowercase()
        if (p.isEmpty()) return emptyList()
        val l = load(ctx)
        // Binary search: the wordlist is sorted, find first index >= p.
        var idx = l.list.binarySearch { it.compareTo(p) }
            .let { if (it < 0) -(it + 1) else it }
        // binarySearch needs the list sorted by String.compareTo. A miss returns -(insertion
        // point) - 1, so idx is the first word sorting at or after p.
        val out = ArrayList<String>(limit)
        while (idx < l.list.size && out.size < limit) {
            val w = l.list[idx]
            // In a sorted list, words sharing prefix p are contiguous from idx, so the first
            // non-match ends the scan.
            if (!w.startsWith(p)) break
            out.add(w)
            idx++
        }
        return out
    }

    data class ParseResult(
        val words: List<String>,
        val invalidIndices: List<Int>,
    )

    /**
     * Tokenise [raw] on whitespace + validate each token against the
     * wordlist. [ParseResult.invalidIndices] points at the tokens that
     * aren't valid BIP-39 words.
     */
    fun parsePaste(ctx: Context, raw: String): ParseResult {
        // See `isWord` — the wordlist is ASCII so locale-insensitive
        // lowercase is correct.
        val tokens = raw.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val l = load(ctx)
        /**
         * Indices count positions in words, after empty tokens are removed. For "  abandon  foo
         * ability", words has 3 entries, and if "foo" is not in the list, invalidIndices is [1].
         */
        val invalid = tokens.mapIndexedNotNull { i, w ->
            if (l.set.contains(w)) null else i
        }
        return ParseResult(words = tokens, invalidIndices = invalid)
    }
}
