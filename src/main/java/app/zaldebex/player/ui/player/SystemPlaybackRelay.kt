package app.zaldebex.player.ui.player

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.HttpUrl
import java.io.Closeable
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal class SystemPlaybackRelay(
    private val client: OkHttpClient,
) : Closeable {
    private val closed = AtomicBoolean(false)
    private val server = ServerSocket()
    /**
     * The 24 random bytes become 48 lowercase hex characters that prefix every route path, so a
     * path matches only if localUrl produced it.
     */
    private val token = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /**
     * Daemon threads run the accept loop, one task per served connection, and one client-watch
     * task per upstream call.
     */
    private val workers = Executors.newCachedThreadPool { Thread(it, "system-playback-relay").apply { isDaemon = true } }
    /**
     * At most 8 connections are served at once, and any connection beyond that is closed straight
     * away.
     */
    private val slots = Semaphore(8)
    private val sockets = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    private val calls = Collections.newSetFromMap(ConcurrentHashMap<Call, Boolean>())
    /**
     * Only read or changed while holding the routes lock.
     */
    private var nextId = 0L
    /**
     * Access order is on, so each lookup refreshes an entry. Once there are more than 4096 routes,
     * the least recently used one is dropped and its URL then gets 404.
     */
    private val routes = object : LinkedHashMap<String, HttpUrl>(64, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, HttpUrl>?): Boolean = size > 4096
    }

    fun start(upstream: String): String {
        val target = upstream.toHttpUrl()
        check(!closed.get())
        // Port 0 lets the system choose a free port, and the backlog is 8.
        server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8)
        val result = localUrl(target)
        workers.execute {
            while (!closed.get()) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                // The socket is registered before the checks, so a close running at the same
                // moment also closes it.
                sockets += socket
                if (closed.get() || !slots.tryAcquire()) { sockets -= socket; runCatching { socket.close() }; continue }
                try { workers.execute { try { socket.use(::serve) } catch (_: Exception) {} finally { sockets -= socket; slots.release() } } }
                catch (_: RejectedExecutionException) { sockets -= socket; slots.release(); runCatching { socket.close() } }
            }
        }
        return result
    }

    fun localUrl(target: HttpUrl): String {
        synchronized(routes) {
            // An equal target reuses its existing key, found by a linear scan. Otherwise a new key
            // such as "/<token>/1.m3u8" is made, with "bin" used when the upstream path has no
            // .m3u8 suffix.
            val key = routes.entries.firstOrNull { it.value == target }?.key ?: "/$token/${++nextId}.${if (target.encodedPath.endsWith(".m3u8", true)) "m3u8" else "bin"}".also { routes[it] = target }
            return "http://127.0.0.1:${server.localPort}$key"
        }
    }

    private fun serve(socket: Socket) {
        // This 10 s timeout only covers reading the request line and headers.
        socket.soTimeout = 10_000
        val input = socket.getInputStream().buffered()
        val output = socket.getOutputStream().buffered(32_768)
        val requestLine = readLine(input) ?: return reply(output, 405)
        val request = requestLine.split(' ')
        var consumed = requestLine.length
        if (request.size != 3 || request[0] !in setOf("GET", "HEAD")) return reply(output, 405)
        // The path must match a key exactly, so a request for "/<token>/1.m3u8?x" gets 404.
        val target = synchronized(routes) { routes[request[1]] } ?: return reply(output, 404)
        var range: String? = null
        while (true) {
            val line = readLine(input) ?: return
            consumed += line.length + 2
            // The request line plus headers, counted with their CRLFs, are capped at 32 KiB.
            if (consumed > 32_768) return reply(output, 431)
            if (line.isEmpty()) break
            // Only a single byte range such as "bytes=0-", "bytes=100-199" or "bytes=-500" is
            // accepted. A list like "bytes=0-1,5-9" gets 416, and all other headers are dropped.
            if (line.startsWith("Range:", true)) { range = line.substringAfter(':').trim(); if (!Regex("""bytes=(\d+-\d*|-\d+)""").matches(range)) return reply(output, 416) }
        }
        val upstreamRequest = Request.Builder().url(target).method(request[0], null)
            .header("User-Agent", "ZaldeBex-Android")
            .header("Accept-Encoding", "identity")
            .apply { range?.let { header("Range", it) } }.build()
        val call = client.newCall(upstreamRequest)
        calls += call
        // Once response headers are out, a failure can no longer be reported as 502.
        var headersSent = false
        try {
            val response = try {
                if (closed.get()) return
                // The timeout is removed because the watcher task below must be able to block on
                // read for as long as the transfer lasts.
                socket.soTimeout = 0
                // A read returning means the client went away; the upstream call is then cancelled.
                workers.execute { try { input.read() } catch (_: Exception) {} finally { call.cancel() } }
                call.execute()
            } catch (_: Exception) {
                if (!closed.get()) runCatching { reply(output, 502) }
                return
            }
            response.use { resp ->
                if (resp.code in 300..399) return reply(output, 502)
                val body = resp.body
                val contentType = resp.header("Content-Type").orEmpty()
                // JSON and steering-list responses are refused with 502, whether recognised by
                // media type or by a .json path.
                val json = resp.isSuccessful && (setOf("application/json", "application/vnd.apple.steering-list").contains(contentType.substringBefore(';').trim().lowercase(Locale.ROOT)) || resp.request.url.encodedPath.endsWith(".json", true))
                if (json) return reply(output, 502)
                val rewritable = resp.isSuccessful && (resp.request.url.encodedPath.endsWith(".m3u8", true) || contentType.substringBefore(';').trim().lowercase(Locale.ROOT) in setOf("application/vnd.apple.mpegurl", "application/x-mpegurl", "audio/mpegurl", "audio/x-mpegurl"))
                if (rewritable && request[0] != "HEAD" && body != null) {
                    // Reading one byte past the 1 MiB limit shows when a playlist is too large:
                    // 1,048,577 bytes read means it goes over.
                    val bounded = body.byteStream().readAtMost(1_048_577)
                    if (bounded.size > 1_048_576) return reply(output, 502)
                    // References are resolved against the final request URL, and each one
                    // registers its own route through localUrl.
                    val rewritten = rewriteSystemHls(bounded.toString(Charsets.UTF_8), resp.request.url, ::localUrl).toByteArray()
                    // Content-Length is the size of the rewritten bytes, not the upstream length.
                    reply(output, resp.code, "application/vnd.apple.mpegurl", rewritten.size.toLong()); headersSent = true; output.write(rewritten)
                } else {
                    // A HEAD reply reuses the upstream Content-Length header, while GET uses the
                    // body length. If the length is unknown, no Content-Length is sent and the
                    // client reads until the connection closes.
                    val headerLength = if (request[0] == "HEAD") {
                        resp.header("Content-Length")?.toLongOrNull()?.takeIf { it >= 0L }
                    } else body?.contentLength()?.takeIf { it >= 0L }
                    // Content-Range and Accept-Ranges are passed through, so 206 partial replies
                    // reach the player intact.
                    reply(output, resp.code, contentType.ifBlank { "application/octet-stream" }, headerLength, resp.header("Content-Range"), resp.header("Accept-Ranges"))
                    headersSent = true
                    // Bytes are copied in 32 KiB chunks, with a flush after each one, and copying
                    // stops early once the relay is closed.
                    if (request[0] != "HEAD" && body != null) body.byteStream().use { s -> val buffer = ByteArray(32_768); while (!closed.get()) { val count = s.read(buffer); if (count < 0) break; output.write(buffer, 0, count); output.flush() } }
                }
                output.flush()
            }
        } catch (_: Exception) {
            if (!headersSent && !closed.get()) runCatching { reply(output, 502) }
        } finally { calls -= call; call.cancel() }
    }

    /**
     * Every reply closes the connection, so each socket carries exactly one request. The reason
     * phrase is always "Response". The default length of 0 suits bodiless error replies, and
     * passing null leaves out Content-Length.
     */
    private fun reply(out: OutputStream, status: Int, type: String = "text/plain", length: Long? = 0, contentRange: String? = null, acceptRanges: String? = null) {
        out.write(buildString {
            append("HTTP/1.1 $status Response\r\nConnection: close\r\nCache-Control: no-store\r\n")
            append("Content-Type: $type\r\n")
            if (length != null) append("Content-Length: $length\r\n")
            if (contentRange != null) append("Content-Range: $contentRange\r\n")
            if (acceptRanges != null) append("Accept-Ranges: $acceptRanges\r\n")
            append("\r\n")
        }.toByteArray(Charsets.ISO_8859_1)); out.flush()
    }

    override fun close() {
        // compareAndSet makes close run only once. Closing the server socket first ends the accept
        // loop before calls and sockets are torn down.
        if (!closed.compareAndSet(false, true)) return
        runCatching { server.close() }
        calls.forEach(Call::cancel); sockets.forEach { runCatching { it.close() } }
        workers.shutdownNow()
        synchronized(routes) { routes.clear() }
    }
}

internal fun readLine(input: InputStream): String? {
    val bytes = ByteArrayOutputStream()
    while (true) {
        val value = input.read()
        // On EOF the partial line is returned, or null if nothing was read. Once more than 32,768
        // bytes have been buffered, the next byte is dropped and the line is cut off there.
        if (value < 0 || bytes.size() > 32_768) return bytes.toString(Charsets.ISO_8859_1).ifEmpty { null }
        // The byte after a CR is consumed without being checked, on the assumption that it is LF.
        // A blank line gives "" rather than null.
        if (value == '\r'.code) { input.read(); return bytes.toString(Charsets.ISO_8859_1) }
        if (value == '\n'.code) return bytes.toString(Charsets.ISO_8859_1)
        bytes.write(value)
    }
}

/**
 * Splits on LF only and strips one trailing CR. It returns null on EOF even if part of a line was
 * read, and throws once a line passes 8,192 bytes.
 */
internal fun readHeaderLine(input: InputStream): String? {
    val output = ByteArrayOutputStream()
    while (output.size() <= 8_192) {
        val value = input.read()
        if (value < 0) return null
        if (value == '\n'.code) return output.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
        output.write(value)
    }
    throw IOException("header_too_large")
}

/**
 * Never asks for more than the bytes still allowed, so the result holds at most limit bytes. A
 * limit of 0 returns an empty array without reading.
 */
internal fun InputStream.readAtMost(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8_192)
    while (output.size() < limit) {
        val read = read(buffer, 0, minOf(buffer.size, limit - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

// Resolves every media reference of an HLS playlist against base and maps it through local;
// data: URIs are left untouched.
internal fun rewriteSystemHls(text: String, base: HttpUrl, local: (HttpUrl) -> String): String {
    fun reference(value: String): String =
        if (value.startsWith("data:", ignoreCase = true)) value
        else local(base.resolve(value) ?: throw IOException("invalid_media_reference"))
    // lineSequence also splits on CRLF, so the output always uses LF line endings.
    return text.lineSequence().joinToString("\n") { line ->
        when {
            line.isBlank() -> line
            line.startsWith('#') -> Regex("""(?<![A-Z-])(URI|SERVER-URI)="([^"]*)"""").replace(line) {
                "${it.groupValues[1]}=\"${reference(it.groupValues[2])}\""
            }
            else -> reference(line.trim())
        }
    }
}
