// Stand-in for the outside update server, served over HTTPS on this machine (see below).
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the update server: serves `/fieldscan/update.json` and
 * `/fieldscan/releases/<name>.apk` from [folder] (`update.json`, `releases/`) over HTTPS on
 * 127.0.0.1:[port], with the self-signed vendor.example certificate that android.sh makes.
 */
class UpdateServer(private val folder: File, port: Int = 443, keys: File = File("target/update-server.p12")) : AutoCloseable {
    val requests = AtomicInteger()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "changeit".toCharArray()) } }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, "changeit".toCharArray()) }
        // The JDK's own TLS, whatever providers Robolectric put first.
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, SecureRandom.getInstance("SHA1PRNG", "SUN")) })
        createContext("/fieldscan/") { exchange ->
            requests.incrementAndGet()
            val path = exchange.requestURI.path.removePrefix("/fieldscan/")
            val file = File(folder, path).takeIf { path == "update.json" || Regex("releases/[A-Za-z0-9._-]+\\.apk").matches(path) }
            if (file == null || !file.isFile) exchange.sendResponseHeaders(404, -1)
            else { exchange.sendResponseHeaders(200, file.length()); exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } } }
            exchange.close()
        }
        start()
    }

    override fun close() = server.stop(0)
}

/** Serves the folder given as the first argument until stopped. */
fun main(args: Array<String>) {
    UpdateServer(File(args.firstOrNull() ?: "."))
    println("update server on https://vendor.example/fieldscan/ (127.0.0.1:443)")
}
