package com.solbevan.wallet.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches BTC/GBP from CoinGecko's simple price endpoint. 5-second timeout, no library —
 * just HttpURLConnection on Dispatchers.IO. Cached for 5 minutes; failures keep the
 * previous value so the GBP line doesn't flicker off and on.
 */
object PriceTicker {
    private const val MIN_REFETCH_MS = 5 * 60_000L

    var gbpPerBtc by mutableStateOf<Double?>(null)
        private set

    @Volatile
    private var lastFetchMs: Long = 0L

    /** Message of the last failed fetch; null after a successful one. */
    var lastError by mutableStateOf<String?>(null)
        private set

    /** Refresh [gbpPerBtc] in the background. Honours [MIN_REFETCH_MS] unless forced. */
    suspend fun refresh(force: Boolean = false) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Skips only when a price exists and is under 5 minutes old; with no price yet, every call
        // fetches.
        if (!force && gbpPerBtc != null && now - lastFetchMs < MIN_REFETCH_MS) return@withContext
        val conn = try {
            (URL("https://api.coingecko.com/api/v3/simple/price?ids=bitcoin&vs_currencies=gbp")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5_000
                readTimeout = 5_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "solbevan-wallet/0.1")
            }
        } catch (e: Throwable) {
            // A failure to open leaves gbpPerBtc at its previous value.
            lastError = e.message ?: "Price feed unavailable"
            return@withContext
        }
        try {
            val code = conn.responseCode
            // Thrown so a non-2xx status is recorded in lastError just like a parse failure.
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            val json = conn.inputStream.bufferedReader().readText()
            val obj = JSONObject(json)
            val gbp = obj.getJSONObject("bitcoin").getDouble("gbp")
            gbpPerBtc = gbp
            // Set only on success, so a failed fetch does not start the 5-minute wait.
            lastFetchMs = now
            lastError = null
        } catch (e: Throwable) {
            lastError = e.message ?: "Price feed unavailable"
        } finally {
            // Runs on every path, including errors, to release the connection.
            conn.disconnect()
        }
    }
}
