// Stand-in for the maker's outside servers, for runs and tests: the update server
// (api.updates.example) and the licence servers (license-server.example, api.licensing.example).
// One HTTPS server on 127.0.0.1, routing by Host. The names reach it through the JVM settings
// -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/stand-in-truststore.p12.
package app.zaldebex.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class MakerServersStandIn(
    keyStoreFile: File = File("stubs/stand-in-keystore.p12"),
    private val password: String = "stand-in",
) {
    private val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            keyStoreFile.inputStream().use { load(it, password.toCharArray()) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password.toCharArray())
        init(keys.keyManagers, null, null)
    }
    private val gson = Gson()
    private val requests = CopyOnWriteArrayList<String>()
    private var server: HttpsServer? = null

    /** "METHOD host path?query" of every request received, in order of arrival. */
    val requestedPaths: List<String> get() = requests.toList()

    /** Starts on 127.0.0.1:[port] (443 for the fixed https:// URLs of the app). */
    fun start(port: Int = 443): MakerServersStandIn {
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext)
        https.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        https.start()
        server = https
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val uri = exchange.requestURI
        requests.add("${exchange.requestMethod} $host ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}")
        when (host) {
            UPDATES -> updates(exchange, uri.path, query(uri.rawQuery)["edition"])
            LICENSE, LICENSING -> json(exchange, 403, mapOf("error" to "device_not_activated"))
            else -> json(exchange, 404, mapOf("error" to "unknown_host"))
        }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun updates(exchange: HttpExchange, path: String, edition: String?) {
        if (edition.isNullOrBlank()) return json(exchange, 400, mapOf("error" to "missing_edition"))
        val known = edition in EDITIONS
        when (path) {
            "/v1/app-update" ->
                if (!known) send(exchange, 204, "application/json", ByteArray(0))
                else json(exchange, 200, mapOf(
                    "version_code" to RELEASE_VERSION_CODE,
                    "version_name" to RELEASE_VERSION_NAME,
                    "sha256" to sha256(apk(edition)),
                ))
            "/v1/app-update/apk" ->
                if (!known) json(exchange, 404, mapOf("error" to "unknown_edition"))
                else send(exchange, 200, "application/vnd.android.package-archive", apk(edition))
            else -> json(exchange, 404, mapOf("error" to "not_found"))
        }
    }

    /** A small zip standing for the edition's APK; the same bytes for the same edition. */
    private fun apk(edition: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("stand-in.txt").apply { time = 0L })
            zip.write("ZALDEBEX $edition $RELEASE_VERSION_NAME ($RELEASE_VERSION_CODE): update server stand-in".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun json(exchange: HttpExchange, code: Int, body: Any) =
        send(exchange, code, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        if (exchange.requestMethod == "HEAD" || body.isEmpty()) {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    companion object {
        const val UPDATES = "api.updates.example"
        const val LICENSE = "license-server.example"
        const val LICENSING = "api.licensing.example"
        /** Above the app's manifest versionCode (1). */
        const val RELEASE_VERSION_CODE = 2L
        const val RELEASE_VERSION_NAME = "1.1"
        private val EDITIONS = setOf("tv7", "tv", "tv5", "legacy5", "mobile")
    }
}
