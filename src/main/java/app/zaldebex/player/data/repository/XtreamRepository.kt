/*
 * Wraps an Xtream-style HTTP API behind suspend calls for an app's live, VOD, series and EPG data.
 * A Retrofit service is built lazily on first use, and every network method reads through it,
 * passing the caller's credentials on each call. Most methods return whole decoded lists or
 * objects. The scan methods instead stream a catalogue array and hand items to a callback one at a
 * time. EPG enrichment fans out one request per stream, and catchup URLs are built as strings
 * without any network call.
 */
package app.zaldebex.player.data.repository

import android.content.Context
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgListing
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.LoginResponse
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.model.SeriesInfo
import app.zaldebex.player.data.remote.XtreamService
import app.zaldebex.player.utils.withLegacyZaldebexTrust
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.net.InetAddress
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class XtreamRepository(
    private val baseUrl: String,
    private val dnsProvider: String = "System",
    // Application context used to apply the legacy trust setup to the
    // OkHttpClient; null skips it.
    private val context: Context? = null,
) {
    /**
     * Built on first access, so constructing the repository does no network or client setup; later
     * calls reuse the same client and service.
     */
    private val service: XtreamService by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        val builder = OkHttpClient.Builder()
            .addInterceptor(logging)
            .dns(if (dnsProvider == "System") Dns.SYSTEM else object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    return Dns.SYSTEM.lookup(hostname)
                }
            })
        context?.let { builder.withLegacyZaldebexTrust(it.applicationContext) }
        val client = builder.build()

        val retrofit = Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        retrofit.create(XtreamService::class.java)
    }

    /**
     * One Gson instance, created eagerly, decodes every catalogue element in scanCatalogue.
     */
    private val catalogueGson = Gson()

    // Xtream API methods
    suspend fun login(user: String, pass: String): LoginResponse = service.login(user, pass)
    /**
     * Plain delegations to the service. A null categoryId is passed through unchanged, as are the
     * other arguments.
     */
    suspend fun getCategories(user: String, pass: String): List<Category> =
        service.getLiveCategories(user, pass)
    suspend fun getStreams(
        user: String,
        pass: String,
        categoryId: String? = null
    ): List<LiveStream> =
        service.getLiveStreams(user, pass, categoryId = categoryId)

    /** Sets each stream's [LiveStream.currentProgram] from its short EPG, in place. */
    suspend fun enrichWithEpg(user: String, pass: String, streams: List<LiveStream>) = coroutineScope {
        // Starts one async request per stream, all at once, and waits for all of them. runCatching
        // means a failed request leaves that stream's currentProgram untouched without cancelling
        // the others. With three streams where the second fails, only the first and third are
        // updated.
        streams.map { stream ->
            async {
                runCatching { getShortEpg(user, pass, stream.streamId).epgListings?.firstOrNull() }
                    .getOrNull()?.let { stream.currentProgram = it }
            }
        }.awaitAll()
        // Makes the function return Unit rather than the list produced by awaitAll.
        Unit
    }

    /**
     * Streams one Xtream catalogue array from its own GET. The body stays a
     * raw ResponseBody, so the array is parsed element-by-element and handed
     * to [onItem] one object at a time; non-object elements are skipped and
     * a non-array body yields nothing. Cancelling the caller's coroutine
     * stops the read at the next cancellation check.
     */
    private suspend fun <T> scanCatalogue(
        user: String, pass: String, action: String,
        clazz: Class<T>, onItem: (T) -> Unit,
    ) {
        // Caller's coroutine context, used for the cancellation checks below.
        val ctx = currentCoroutineContext()
        service.getCatalogueBody(user, pass, action).use { responseBody ->
            JsonReader(responseBody.charStream()).use { reader ->
                if (reader.peek() != JsonToken.BEGIN_ARRAY) return
                reader.beginArray()
                // Check for cancellation every 500 parsed objects.
                var batch = 0
                while (reader.hasNext()) {
                    // Skipping keeps the reader aligned on the next array element without decoding
                    // it, and skipped elements do not count toward the batch.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    // Gson consumes exactly one object from the shared reader, leaving it
                    // positioned at the next element.
                    val item = catalogueGson.fromJson<T>(reader, clazz)
                    if (item != null) onItem(item)
                    // Counts only decoded objects. With 1,200 objects, cancellation is checked
                    // after the 500th and 1,000th, so a cancelled caller may still receive up to
                    // 499 more items.
                    if (++batch % 500 == 0) ctx.ensureActive()
                }
            }
        }
    }

    /**
     * Each wrapper picks the endpoint by its action string and the element type by its class.
     * onItem runs synchronously inside the read loop.
     */
    suspend fun scanLiveStreams(user: String, pass: String, onItem: (LiveStream) -> Unit) =
        scanCatalogue(user, pass, "get_live_streams", LiveStream::class.java, onItem)

    suspend fun scanVodStreams(user: String, pass: String, onItem: (Movie) -> Unit) =
        scanCatalogue(user, pass, "get_vod_streams", Movie::class.java, onItem)

    suspend fun scanSeries(user: String, pass: String, onItem: (Series) -> Unit) =
        scanCatalogue(user, pass, "get_series", Series::class.java, onItem)

    suspend fun getVodCategories(user: String, pass: String): List<Category> =
        service.getVodCategories(user, pass)
    suspend fun getVodStreams(
        user: String,
        pass: String,
        categoryId: String? = null
    ): List<Movie> =
        service.getVodStreams(user, pass, categoryId = categoryId)

    suspend fun getVodInfo(user: String, pass: String, vodId: Int): MovieInfo =
        service.getVodInfo(user, pass, vodId = vodId)

    suspend fun getSeriesCategories(user: String, pass: String): List<Category> =
        service.getSeriesCategories(user, pass)
    suspend fun getSeries(
        user: String,
        pass: String,
        categoryId: String? = null
    ): List<Series> =
        service.getSeries(user, pass, categoryId = categoryId)

    suspend fun getSeriesInfo(user: String, pass: String, seriesId: Int): SeriesInfo =
        service.getSeriesInfo(user, pass, seriesId = seriesId)

    suspend fun getShortEpg(user: String, pass: String, streamId: Int): EpgListing =
        service.getShortEpg(user, pass, streamId = streamId)

    suspend fun getFullEpg(user: String, pass: String, streamId: Int): EpgListing =
        service.getFullEpg(user, pass, streamId = streamId)

    suspend fun getSimpleDataTable(user: String, pass: String, streamId: Int): EpgListing =
        service.getSimpleDataTable(user, pass, streamId = streamId)

    fun getCatchupUrl(
        user: String,
        pass: String,
        streamId: Int,
        duration: Int,
        startTimestamp: String
    ): String {
        // Catchup URL format:
        // <base>/timeshift/user/pass/duration/startTimestamp/streamId.ts
        val base = if (baseUrl.endsWith("/")) baseUrl.dropLast(1) else baseUrl
        return "$base/timeshift/$user/$pass/$duration/$startTimestamp/$streamId.ts"
    }
}
