// Stand-in starter: runs the Electrum server stand-in (electrum.blockstream.info:60002, TLS; plain TCP on 60001)
// and the price API stand-in (api.coingecko.com:443, HTTPS) in-process, on 127.0.0.1. The JVM reaches them with
// -Djdk.net.hosts.file=stubs/hosts and trusts them with -Djavax.net.ssl.trustStore=stubs/standin/standin.p12
// -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12.
package standin

object Standins {
    const val ELECTRUM_TLS_PORT = 60002
    const val ELECTRUM_TCP_PORT = 60001
    const val PRICE_PORT = 443
    const val DEFAULT_GBP = 52000.0

    private var server: ElectrumServer? = null
    private var price: PriceServer? = null

    /** The running Electrum stand-in (mine with [ElectrumServer.mineTo] / [ElectrumServer.mine]). */
    val electrum: ElectrumServer @Synchronized get() = server ?: error("Standins not started")

    /** Starts both stand-ins unless running (a different [gbp] restarts the price one); returns the Electrum one. */
    @Synchronized
    fun startAll(gbp: Double = DEFAULT_GBP): ElectrumServer {
        val ssl = StandinTls.context()
        if (price?.gbp != gbp) {
            price?.stop()
            price = PriceServer(gbp).also { it.start(PRICE_PORT, ssl) }
        }
        return server ?: ElectrumServer().also {
            it.start(ELECTRUM_TLS_PORT, ssl)
            it.start(ELECTRUM_TCP_PORT, null)
            server = it
        }
    }

    @Synchronized
    fun stopAll() {
        server?.stop(); server = null
        price?.stop(); price = null
    }
}

/** By hand: `java -cp ... standin.StandinsKt [gbp]` (working dir = project root, or -Dstandin.p12=...). */
fun main(args: Array<String>) {
    val e = Standins.startAll(args.firstOrNull()?.toDouble() ?: Standins.DEFAULT_GBP)
    println("Electrum stand-in on 127.0.0.1:${Standins.ELECTRUM_TLS_PORT} (TLS) and :${Standins.ELECTRUM_TCP_PORT} (TCP), height ${e.height}")
    println("Price stand-in on https://127.0.0.1:${Standins.PRICE_PORT}/api/v3/simple/price")
    println("""Mine (bash): exec 3<>/dev/tcp/127.0.0.1/${Standins.ELECTRUM_TCP_PORT}; echo '{"id":1,"method":"standin.mine_to_address","params":[101,"tb1q..."]}' >&3; head -1 <&3""")
    Thread.currentThread().join()
}
