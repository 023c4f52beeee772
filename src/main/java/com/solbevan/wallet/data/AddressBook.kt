package com.solbevan.wallet.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local address book with labels. Exact-match address (no aliases), no
 * contact-info fields, no sync — the whole list lives in a private
 * SharedPreferences file `addressbook_v1`.
 */
object AddressBook {

    private const val PREFS = "addressbook_v1"
    private const val KEY = "entries"

    // Snapshot-backed observable list, newest-used first — readers re-render on save/remove/init.
    private val entriesState = mutableStateOf<List<SavedAddress>>(emptyList())
    var entries: List<SavedAddress>
        get() = entriesState.value
        private set(value) { entriesState.value = value }

    // Load persisted entries. Safe to call repeatedly.
    @Synchronized
    fun init(ctx: Context) {
        val raw = ctx.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "[]") ?: "[]"
        // Any parse failure, including a single entry missing addr or label, discards the whole
        // list and leaves it empty.
        val parsed = runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val j = arr.getJSONObject(i)
                SavedAddress(
                    address = j.getString("addr"),
                    label = j.getString("label"),
                    lastUsedMs = j.optLong("ts", 0)
                )
            }.sortedByDescending { it.lastUsedMs }
        }.getOrDefault(emptyList())
        entries = parsed
    }

    // Save (or overwrite) an entry for [address] with [label]; blank label gets a
    // default derived from the address tail. Bumps lastUsedMs.
    fun save(ctx: Context, address: String, label: String) {
        val addr = address.trim()
        // A blank label for address abc123456789 becomes "Saved · 456789"; an address under six
        // characters is used whole.
        val lbl = label.trim().ifBlank { "Saved · " + addr.takeLast(6) }
        val now = System.currentTimeMillis()
        // Filtering first keeps one entry per trimmed address; the fresh timestamp puts the saved
        // entry at the head.
        entries = (entries.filter { it.address != addr } +
                SavedAddress(addr, lbl, now)).sortedByDescending { it.lastUsedMs }
        persist(ctx)
    }

    // Refresh recency for [address], if it is saved.
    fun touch(ctx: Context, address: String) {
        // Matches the address as given, without trimming; an unsaved address writes nothing.
        val current = entries.firstOrNull { it.address == address } ?: return
        save(ctx, current.address, current.label)
    }

    // Remove the entry for [address], if any.
    fun remove(ctx: Context, address: String) {
        entries = entries.filter { it.address != address }
        persist(ctx)
    }

    // Exact-match lookup by address.
    fun find(address: String): SavedAddress? =
        entries.firstOrNull { it.address == address.trim() }

    // Write the current list to SharedPreferences.
    private fun persist(ctx: Context) {
        val arr = JSONArray()
        entries.forEach { e ->
            arr.put(JSONObject().apply {
                put("addr", e.address)
                put("label", e.label)
                put("ts", e.lastUsedMs)
            })
        }
        // apply() writes asynchronously; the in-memory list is already updated, so readers see the
        // change before it reaches disk.
        ctx.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }
}
