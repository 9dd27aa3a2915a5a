// Stand-in for an Xtream panel (the outside server the user types as host), for runs and tests on
// loopback. It answers player_api.php and the stream paths by computing from stubs/panel-data.json.
package app.zaldebex.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

class PanelStandIn(dataFile: File = File("stubs/panel-data.json")) {
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val account = data.getAsJsonObject("account")
    private val zone = TimeZone.getTimeZone(data.getAsJsonObject("server")["timezone"].asString)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val requests = CopyOnWriteArrayList<String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var baseUrl = ""

    /** Path and query of every request received, in order of arrival. */
    val requestedPaths: List<String> get() = requests.toList()

    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "panel-stand-in").apply { isDaemon = true } }
        http.executor = executor
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                runCatching { send(exchange, 500, "text/plain", (e.message ?: "error").toByteArray()) }
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add(uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))
        val path = uri.path
        when {
            path == "/player_api.php" -> sendJson(exchange, playerApi(query(uri.rawQuery), System.currentTimeMillis()))
            path.startsWith("/images/") && path.endsWith(".png") -> sendMedia(exchange, "image/png", PNG)
            else -> {
                val media = streamFile(path.trimStart('/').split('/'), System.currentTimeMillis())
                if (media == null) send(exchange, 404, "text/plain", "Not Found".toByteArray())
                else sendMedia(exchange, media.first, media.second)
            }
        }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    private fun authorized(user: String?, pass: String?): Boolean =
        user == account["username"].asString && pass == account["password"].asString

    private fun playerApi(q: Map<String, String>, now: Long): JsonElement {
        if (!authorized(q["username"], q["password"])) {
            return JsonObject().apply { add("user_info", JsonNull.INSTANCE) }
        }
        val categoryId = q["category_id"]?.takeIf { it.isNotBlank() }
        return when (q["action"]) {
            null, "" -> login(now)
            "get_live_categories" -> data["live_categories"]
            "get_vod_categories" -> data["vod_categories"]
            "get_series_categories" -> data["series_categories"]
            "get_live_streams" -> list("live_streams", categoryId) { liveStream(it, now) }
            "get_vod_streams" -> list("vod_streams", categoryId) { movie(it, now) }
            "get_series" -> list("series", categoryId) { series(it, now) }
            "get_vod_info" -> vodInfo(q["vod_id"]?.toIntOrNull(), now)
            "get_series_info" -> seriesInfo(q["series_id"]?.toIntOrNull(), now)
            "get_short_epg" -> epg(q["stream_id"]?.toIntOrNull(), now, q["limit"]?.toIntOrNull() ?: 4, table = false)
            "get_simple_data_table" -> epg(q["stream_id"]?.toIntOrNull(), now, Int.MAX_VALUE, table = true)
            else -> JsonArray()
        }
    }

    private fun login(now: Long): JsonObject {
        val day = 86_400L
        val nowSec = now / 1000
        val userInfo = JsonObject().apply {
            addProperty("username", account["username"].asString)
            addProperty("password", account["password"].asString)
            addProperty("message", "")
            addProperty("auth", 1)
            addProperty("status", account["status"].asString)
            // exp_date and created_at are recomputed from the clock at every login, so they shift
            // with each call, unlike a real panel, which reports the account's stored dates.
            addProperty("exp_date", (nowSec + account["expires_in_days"].asLong * day).toString())
            addProperty("is_trial", account["is_trial"].asString)
            // active_cons is always 0 here, whereas a real panel reports the account's open
            // connections.
            addProperty("active_cons", "0")
            addProperty("created_at", (nowSec - account["created_days_ago"].asLong * day).toString())
            addProperty("max_connections", account["max_connections"].asString)
            add("allowed_output_formats", JsonArray().apply { add("m3u8"); add("ts") })
        }
        val serverInfo = JsonObject().apply {
            addProperty("url", "127.0.0.1")
            addProperty("port", server?.address?.port.toString())
            addProperty("https_port", "")
            addProperty("server_protocol", "http")
            addProperty("rtmp_port", "")
            addProperty("timezone", zone.id)
            addProperty("timestamp_now", nowSec)
            addProperty("time_now", format(now, "yyyy-MM-dd HH:mm:ss"))
        }
        return JsonObject().apply { add("user_info", userInfo); add("server_info", serverInfo) }
    }

    private fun items(key: String): List<JsonObject> = data.getAsJsonArray(key).map { it.asJsonObject }

    private fun list(key: String, categoryId: String?, map: (JsonObject) -> JsonObject): JsonArray =
        JsonArray().apply {
            items(key).filter { categoryId == null || it["category_id"].asString == categoryId }
                .forEach { add(map(it)) }
        }

    private fun icon(item: JsonObject): String =
        item["icon"].takeUnless { it.isJsonNull }?.let { "$baseUrl/images/${it.asString}.png" } ?: ""

    private fun daysAgo(item: JsonObject, key: String, now: Long): String =
        (now / 1000 - item[key].asLong * 86_400L).toString()

    private fun categoryIds(item: JsonObject) = JsonArray().apply { add(item["category_id"].asString.toInt()) }

    private fun liveStream(s: JsonObject, now: Long) = JsonObject().apply {
        add("num", s["num"])
        add("name", s["name"])
        addProperty("stream_type", "live")
        add("stream_id", s["stream_id"])
        addProperty("stream_icon", icon(s))
        add("epg_channel_id", s["epg_channel_id"])
        addProperty("added", daysAgo(s, "added_days_ago", now))
        addProperty("is_adult", if (s["name"].asString.startsWith("XXX")) "1" else "0")
        add("category_id", s["category_id"])
        add("category_ids", categoryIds(s))
        addProperty("custom_sid", "")
        add("tv_archive", s["tv_archive"])
        addProperty("direct_source", "")
        add("tv_archive_duration", s["tv_archive_duration"])
    }

    private fun movie(m: JsonObject, now: Long) = JsonObject().apply {
        add("num", m["num"])
        add("name", m["name"])
        addProperty("stream_type", "movie")
        add("stream_id", m["stream_id"])
        addProperty("stream_icon", icon(m))
        add("rating", m["rating"])
        add("rating_5based", m["rating_5based"])
        addProperty("added", daysAgo(m, "added_days_ago", now))
        addProperty("is_adult", "0")
        add("category_id", m["category_id"])
        add("category_ids", categoryIds(m))
        add("container_extension", m["container_extension"])
        addProperty("custom_sid", "")
        addProperty("direct_source", "")
    }

    private fun series(s: JsonObject, now: Long) = JsonObject().apply {
        add("num", s["num"])
        add("name", s["name"])
        add("series_id", s["series_id"])
        addProperty("cover", icon(s))
        for (key in listOf("plot", "cast", "director", "genre", "releaseDate")) add(key, s[key])
        addProperty("last_modified", daysAgo(s, "last_modified_days_ago", now))
        add("rating", s["rating"])
        add("rating_5based", s["rating_5based"])
        add("backdrop_path", JsonArray().apply { if (icon(s).isNotEmpty()) add(icon(s)) })
        addProperty("youtube_trailer", "")
        add("episode_run_time", s["episode_run_time"])
        add("category_id", s["category_id"])
        add("category_ids", categoryIds(s))
    }

    private fun vodInfo(vodId: Int?, now: Long): JsonObject {
        val m = items("vod_streams").firstOrNull { it["stream_id"].asInt == vodId } ?: return JsonObject()
        val info = m.getAsJsonObject("info").deepCopy().apply {
            addProperty("name", m["name"].asString)
            addProperty("movie_image", icon(m))
            addProperty("cover_big", icon(m))
            add("rating", m["rating"])
            add("backdrop_path", JsonArray())
        }
        val movieData = JsonObject().apply {
            add("stream_id", m["stream_id"])
            add("name", m["name"])
            addProperty("stream_icon", icon(m))
            addProperty("added", daysAgo(m, "added_days_ago", now))
            add("category_id", m["category_id"])
            add("container_extension", m["container_extension"])
            addProperty("custom_sid", "")
            addProperty("direct_source", "")
        }
        return JsonObject().apply { add("info", info); add("movie_data", movieData) }
    }

    private fun seriesInfo(seriesId: Int?, now: Long): JsonObject {
        val s = items("series").firstOrNull { it["series_id"].asInt == seriesId } ?: return JsonObject()
        val seasons = JsonArray()
        val episodes = JsonObject()
        s.getAsJsonArray("seasons").map { it.asJsonObject }.forEach { season ->
            val number = season["season_number"].asInt
            val list = season.getAsJsonArray("episodes").map { it.asJsonObject }
            seasons.add(JsonObject().apply {
                addProperty("air_date", "")
                addProperty("episode_count", list.size)
                addProperty("id", seriesId!! * 100 + number)
                add("name", season["name"])
                addProperty("overview", "")
                addProperty("season_number", number)
                addProperty("cover", icon(s))
                addProperty("cover_big", icon(s))
            })
            episodes.add(number.toString(), JsonArray().apply {
                list.forEachIndexed { index, e ->
                    add(JsonObject().apply {
                        add("id", e["id"])
                        addProperty("episode_num", index + 1)
                        add("title", e["title"])
                        add("container_extension", e["container_extension"])
                        add("info", JsonObject().apply {
                            addProperty("movie_image", icon(s))
                            add("plot", e["plot"])
                            add("duration", e["duration"])
                            addProperty("duration_secs", durationSecs(e["duration"].asString))
                        })
                        addProperty("custom_sid", "")
                        addProperty("added", daysAgo(s, "last_modified_days_ago", now))
                        addProperty("season", number)
                        addProperty("direct_source", "")
                    })
                }
            })
        }
        return JsonObject().apply {
            add("seasons", seasons)
            add("info", series(s, now).apply { remove("num"); remove("series_id") })
            add("episodes", episodes)
        }
    }

    private fun durationSecs(hms: String): Int = hms.split(':').fold(0) { acc, part -> acc * 60 + part.toInt() }

    private fun stream(streamId: Int?): JsonObject? =
        items("live_streams").firstOrNull { it["stream_id"].asInt == streamId }

    private data class Programme(val start: Long, val stop: Long, val title: String, val description: String)

    /** The data file's programmes placed around the current hour of [now]. */
    private fun programmes(channelId: String, now: Long): List<Programme> {
        val hour = now - now % 3_600_000L
        val entries = data.getAsJsonObject("epg").getAsJsonArray(channelId) ?: return emptyList()
        return entries.map { it.asJsonObject }.map {
            val start = hour + it["offset_minutes"].asLong * 60_000L
            Programme(start, start + it["duration_minutes"].asLong * 60_000L, it["title"].asString, it["description"].asString)
        }.sortedBy { it.start }
    }

    private fun epg(streamId: Int?, now: Long, limit: Int, table: Boolean): JsonObject {
        val listings = JsonArray()
        val s = stream(streamId)
        if (s != null) {
            val channelId = s["epg_channel_id"].asString
            val archiveFrom = now - s["tv_archive_duration"].asLong * 86_400_000L
            programmes(channelId, now)
                .withIndex()
                .filter { table || it.value.stop > now }
                .take(limit)
                .forEach { (index, p) ->
                    listings.add(JsonObject().apply {
                        addProperty("id", (streamId!! * 100 + index).toString())
                        addProperty("epg_id", streamId.toString())
                        addProperty("title", b64(p.title))
                        addProperty("lang", "fr")
                        addProperty("start", format(p.start, "yyyy-MM-dd HH:mm:ss"))
                        addProperty("end", format(p.stop, "yyyy-MM-dd HH:mm:ss"))
                        addProperty("description", b64(p.description))
                        addProperty("channel_id", channelId)
                        addProperty("start_timestamp", (p.start / 1000).toString())
                        addProperty("stop_timestamp", (p.stop / 1000).toString())
                        if (table) {
                            addProperty("now_playing", if (now in p.start until p.stop) 1 else 0)
                            val archived = s["tv_archive"].asInt > 0 && p.stop < now && p.start >= archiveFrom
                            addProperty("has_archive", if (archived) 1 else 0)
                        }
                    })
                }
        }
        return JsonObject().apply { add("epg_listings", listings) }
    }

    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

    private fun format(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern).apply { timeZone = zone }.format(Date(millis))

    /**
     * /live/u/p/id.(ts|m3u8), /movie/u/p/id.ext, /series/u/p/episodeId.ext and
     * /timeshift/u/p/minutes/yyyy-MM-dd:HH-mm/id.ts; null when the path names nothing served.
     */
    private fun streamFile(parts: List<String>, now: Long): Pair<String, ByteArray>? {
        if (parts.size < 4 || !authorized(parts[1], parts[2])) return null
        val file = parts.last()
        val id = file.substringBefore('.')
        val ext = file.substringAfter('.', "")
        // Any movie or episode gets the same VIDEO bytes whatever its extension, and only the
        // Content-Type follows the extension; a real panel serves the title's own file.
        return when (parts[0]) {
            "live" -> {
                // Every live channel gets the same 64 null packets, and its m3u8 always lists just
                // that one segment; a real panel sends the channel's own stream.
                if (parts.size != 4 || stream(id.toIntOrNull()) == null) null
                else when (ext) {
                    "ts" -> "video/mp2t" to TS
                    "m3u8" -> "application/vnd.apple.mpegurl" to
                        "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n$id.ts\n".toByteArray()
                    else -> null
                }
            }
            "movie" -> items("vod_streams").firstOrNull { it["stream_id"].asString == id && parts.size == 4 }
                ?.let { mediaType(ext) to VIDEO }
            "series" -> items("series").flatMap { it.getAsJsonArray("seasons") }
                .flatMap { it.asJsonObject.getAsJsonArray("episodes") }
                .firstOrNull { it.asJsonObject["id"].asString == id && parts.size == 4 }
                ?.let { mediaType(ext) to VIDEO }
            "timeshift" -> {
                if (parts.size != 6 || ext != "ts") return null
                val s = stream(id.toIntOrNull()) ?: return null
                val start = runCatching {
                    SimpleDateFormat("yyyy-MM-dd:HH-mm").apply { timeZone = zone; isLenient = false }.parse(parts[4]).time
                }.getOrNull() ?: return null
                val minutes = parts[3].toIntOrNull() ?: return null
                val archiveFrom = now - s["tv_archive_duration"].asLong * 86_400_000L
                // Any start inside the archive window and any positive length give the same null
                // packets, whereas a real panel serves the recording of that span.
                if (s["tv_archive"].asInt > 0 && minutes > 0 && start in archiveFrom..now) "video/mp2t" to TS else null
            }
            else -> null
        }
    }

    private fun mediaType(ext: String) = when (ext) {
        "mp4" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "avi" -> "video/x-msvideo"
        "ts" -> "video/mp2t"
        else -> "application/octet-stream"
    }

    private fun sendJson(exchange: HttpExchange, body: JsonElement) =
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    /** Serves [bytes] honouring HEAD and a single "bytes=a-b" Range. */
    private fun sendMedia(exchange: HttpExchange, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        val range = exchange.requestHeaders.getFirst("Range")
            ?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
        if (range == null) return send(exchange, 200, type, bytes)
        val (a, b) = range.destructured
        val size = bytes.size
        val first = if (a.isEmpty()) (size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
        val last = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toInt(), size - 1)
        if (first >= size || first > last) {
            exchange.responseHeaders.set("Content-Range", "bytes */$size")
            return send(exchange, 416, type, ByteArray(0))
        }
        exchange.responseHeaders.set("Content-Range", "bytes $first-$last/$size")
        send(exchange, 206, type, bytes.copyOfRange(first, last + 1))
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", body.size.toString())
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private companion object {
        /** 64 MPEG-TS null packets. */
        val TS: ByteArray = ByteArray(188 * 64) { i ->
            when (i % 188) {
                0 -> 0x47
                1 -> 0x1F
                2 -> 0xFF.toByte().toInt()
                3 -> 0x10
                else -> 0xFF.toByte().toInt()
            }.toByte()
        }

        /** An MP4 "ftyp" box followed by padding. */
        val VIDEO: ByteArray = ByteArray(16_384).also { b ->
            byteArrayOf(0, 0, 0, 24, 'f'.code.toByte(), 't'.code.toByte(), 'y'.code.toByte(), 'p'.code.toByte(),
                'i'.code.toByte(), 's'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte()).copyInto(b)
        }

        val PNG: ByteArray = ByteArrayOutputStream().also { out ->
            ImageIO.write(BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", out)
        }.toByteArray()
    }
}
