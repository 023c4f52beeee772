// Stand-in support: TLS material for the Electrum and price server stand-ins (a self-signed certificate
// for electrum.blockstream.info, api.coingecko.com, localhost and 127.0.0.1, kept in standin.p12).
package standin

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StandinTls {
    const val PASSWORD = "standin"

    /** The PKCS12 file: system property "standin.p12", else stubs/standin/standin.p12 (relative to the working dir). */
    val path: String get() = System.getProperty("standin.p12", "stubs/standin/standin.p12")

    private val ctx: SSLContext by lazy {
        val ks = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    /** A context holding the stand-ins' key (for servers) and trusting their certificate (for clients). */
    fun context(): SSLContext = ctx
}
