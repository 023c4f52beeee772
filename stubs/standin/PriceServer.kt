// Stand-in for the price API (api.coingecko.com): HTTPS, GET /api/v3/simple/price?ids=bitcoin&vs_currencies=gbp
// answers {"bitcoin":{"gbp":<price>}} with the price given to the constructor; any other path gets a 404.
package standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.pelrador.Json

class PriceServer(val gbp: Double) {
    private var server: HttpsServer? = null

    @Synchronized
    fun start(port: Int, ssl: SSLContext): Int {
        server?.let { return it.address.port }
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-price").apply { isDaemon = true } }
        s.createContext("/") { ex ->
            val ok = ex.requestMethod == "GET" && ex.requestURI.path == "/api/v3/simple/price"
            val body = (if (ok) Json.write(mapOf("bitcoin" to mapOf("gbp" to gbp))) else """{"error":"not found"}""").toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (ok) 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        thread(isDaemon = true) { s.start() }.join()
        server = s
        return s.address.port
    }

    @Synchronized
    fun stop() { server?.stop(0); server = null }
}
