// Stand-in for the Electrum client inside the native wallet library, part of the small working
// replacement of that library's Kotlin binding: newline-delimited JSON-RPC over tcp:// or ssl://,
// optionally through SOCKS5, used by Blockchain and Wallet.sync; bitcoinj decodes what it fetches.
package org.pelrador

import java.io.BufferedReader
import java.io.EOFException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.bitcoinj.base.Sha256Hash
import org.bitcoinj.base.internal.ByteUtils
import org.bitcoinj.core.Transaction as BjTransaction

internal class RpcError(message: String) : Exception(message)

/** One connection to an Electrum server. */
internal class ElectrumClient(cfg: ElectrumConfig) : AutoCloseable {
    private val socket: Socket
    private val reader: BufferedReader
    private val writer: OutputStreamWriter
    private var nextId = 1L

    init {
        val m = Regex("^(?:(tcp|ssl)://)?\\[?([^\\]]+?)]?:(\\d+)/?$").find(cfg.url.trim())
            ?: throw BdkException.Electrum("Invalid Electrum URL: ${cfg.url}")
        val (scheme, host, portText) = m.destructured
        val port = portText.toInt()
        val timeoutMs = (cfg.timeout?.toInt() ?: 30) * 1000
        val proxy = cfg.socks5?.removePrefix("socks5://")?.let {
            Proxy(Proxy.Type.SOCKS, InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()))
        }
        var s = if (proxy != null) Socket(proxy) else Socket()
        try {
            s.soTimeout = timeoutMs
            s.connect(if (proxy != null) InetSocketAddress.createUnresolved(host, port) else InetSocketAddress(host, port), timeoutMs)
            if (scheme == "ssl") {
                val ctx = if (cfg.validateDomain) SSLContext.getDefault()
                else SSLContext.getInstance("TLS").apply { init(null, arrayOf(TrustAll), null) }
                val tls = ctx.socketFactory.createSocket(s, host, port, true) as SSLSocket
                s = tls
                if (cfg.validateDomain) tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                tls.startHandshake()
            }
        } catch (e: Exception) {
            runCatching { s.close() }
            throw e
        }
        socket = s
        reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
        writer = OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8)
    }

    private object TrustAll : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    fun call(method: String, vararg params: Any?): Any? = batch(listOf(method to params.toList())).single()

    /** Sends the requests back to back, then collects the answers by id (notifications are skipped). */
    fun batch(calls: List<Pair<String, List<Any?>>>): List<Any?> {
        if (calls.isEmpty()) return emptyList()
        if (calls.size > 50) return calls.chunked(50).flatMap { batch(it) } // keep socket buffers from filling both ways
        val first = nextId
        for ((method, params) in calls) {
            writer.write("{\"jsonrpc\":\"2.0\",\"id\":${nextId++},\"method\":${Json.write(method)},\"params\":[" +
                params.joinToString(",") { Json.write(it) } + "]}\n")
        }
        writer.flush()
        val results = arrayOfNulls<Any?>(calls.size)
        var left = calls.size
        while (left > 0) {
            val line = reader.readLine() ?: throw EOFException("Electrum server closed the connection")
            if (line.isBlank()) continue
            val msg = Json.parse(line) as? Map<*, *> ?: continue
            val idx = ((msg["id"] as? Number)?.toLong() ?: continue) - first
            if (idx < 0 || idx >= calls.size) continue
            msg["error"]?.let { err ->
                throw RpcError((err as? Map<*, *>)?.get("message")?.toString() ?: err.toString())
            }
            results[idx.toInt()] = msg["result"]
            left--
        }
        return results.toList()
    }

    override fun close() { runCatching { socket.close() } }
}

internal fun Any?.obj(key: String): Any? = (this as Map<*, *>)[key]
internal fun Any?.num(): Long = (this as Number).toLong()
internal fun parseTx(hex: Any?): BjTransaction = BjTransaction.read(ByteBuffer.wrap(ByteUtils.parseHex(hex as String)))

/** Block header time (seconds) and hash, from the 80-byte header hex. */
internal fun headerTime(hex: String): Long = ByteUtils.readUint32(ByteUtils.parseHex(hex), 68)
internal fun headerHash(hex: String): String = Sha256Hash.wrapReversed(Sha256Hash.hashTwice(ByteUtils.parseHex(hex))).toString()

/** What a Blockchain handle stands for: an Electrum server reached afresh for each piece of work. */
internal class ElectrumBackend(val config: ElectrumConfig) {
    // Only the URL's shape is checked here, so an unreachable server surfaces at the first
    // session. The native library's Blockchain connects when it is built, so there the constructor
    // fails, and it keeps that one client rather than connecting afresh for each call.
    init {
        if (!Regex("^(?:(tcp|ssl)://)?\\S+:\\d+/?$").matches(config.url.trim()))
            throw BdkException.Electrum("Invalid Electrum URL: ${config.url}")
    }

    /** Opens a connection, says hello, runs [work]; connection failures are retried [ElectrumConfig.retry] times. */
    fun <T> session(work: (ElectrumClient) -> T): T {
        var attempt = 0
        while (true) {
            try {
                return ElectrumClient(config).use { c ->
                    c.call("server.version", "wallet", "1.4")
                    work(c)
                }
            } catch (e: BdkException) {
                throw e
            } catch (e: RpcError) {
                throw BdkException.Electrum("Electrum server error: ${e.message}")
            } catch (e: Exception) {
                val retriable = e is IOException && e !is SSLException && e !is SocketTimeoutException
                if (!retriable || attempt++ >= config.retry.toInt()) {
                    throw BdkException.Electrum("Electrum client error: ${e.javaClass.simpleName}: ${e.message}")
                }
                Thread.sleep(100L * attempt)
            }
        }
    }

    fun height(): Int = session { it.call("blockchain.headers.subscribe").obj("height").num().toInt() }

    fun blockHash(height: Int): String = session { headerHash(it.call("blockchain.block.header", height) as String) }

    fun estimateFee(target: Long): FeeRate = session { c ->
        var btcPerKb = (c.call("blockchain.estimatefee", target) as Number).toDouble()
        if (btcPerKb <= 0) btcPerKb = runCatching { (c.call("blockchain.relayfee") as Number).toDouble() }.getOrDefault(0.0)
        FeeRate(maxOf(1.0, btcPerKb * 1e8 / 1000).toFloat())
    }

    fun broadcast(tx: Transaction) {
        session { it.call("blockchain.transaction.broadcast", ByteUtils.formatHex(tx.bj.serialize())) }
    }
}
