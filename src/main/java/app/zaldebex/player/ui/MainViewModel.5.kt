package app.zaldebex.player.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.model.SeriesInfo
import app.zaldebex.player.data.repository.XtreamRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class MainViewModel : ViewModel() {
    val watchHistory: StateFlow<List<WatchHistoryItem>>

    internal var repository: XtreamRepository? = null

    var host by mutableStateOf("")
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var liveStreamProxyBaseUrl by mutableStateOf<String?>(null)
        private set

    var categories by mutableStateOf<List<Category>>(emptyList())
    var streams by mutableStateOf<List<LiveStream>>(emptyList())
    var catalogCounts by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    private val catalogCountJobs = mutableMapOf<String, Job>()

    fun loadCatalogCount(type: String) {
        if (catalogCounts.containsKey(type)) return
        // A failed or null load stores no entry and no active job, so a later call tries again.
        if (catalogCountJobs[type]?.isActive == true) return
        val activeRepository = repository ?: return
        val activeUsername = username
        val activePassword = password
        // The credentials were captured before launch, so the request uses the account that was
        // active when it was made.
        catalogCountJobs[type] = viewModelScope.launch {
            try {
                val count = withContext(Dispatchers.IO) {
                    activeRepository.getCatalogCount(type, activeUsername, activePassword)
                }
                // Drops the count if the repository was replaced while the request ran, so a count
                // from the old account never shows up under the new one.
                if (this@MainViewModel.repository === activeRepository && count != null) {
                    catalogCounts = catalogCounts + (type to count)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job in resetCatalogCounts actually stops it
                // instead of being swallowed below.
                throw e
            } catch (_: Exception) {
                // The count stays unavailable.
            } catch (_: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
                releaseCatalogueMemory()
            }
        }
    }

    private fun resetCatalogCounts() {
        // Cancels in-flight loads before clearing, so loadCatalogCount can start fresh ones for
        // the same types.
        catalogCountJobs.values.forEach { it.cancel() }
        catalogCountJobs.clear()
        catalogCounts = emptyMap()
    }
    var selectedLiveCategoryId by mutableStateOf<String?>(null)

    var vodCategories by mutableStateOf<List<Category>>(emptyList())
    var vodStreams by mutableStateOf<List<Movie>>(emptyList())

    var seriesCategories by mutableStateOf<List<Category>>(emptyList())
    var seriesList by mutableStateOf<List<Series>>(emptyList())
    var seriesInfo by mutableStateOf<SeriesInfo?>(null)
    var selectedSeries by mutableStateOf<Series?>(null)
    var movieInfo by mutableStateOf<MovieInfo?>(null)

    /** Plots cachées par [Movie.streamId], chargées à la demande via
     *  [requestMoviePlot]. */
    var moviePlots by mutableStateOf<Map<Int, String>>(emptyMap())
        private set
    private val moviePlotJobs = mutableSetOf<Int>()

    fun requestMoviePlot(movie: Movie) {
        val streamId = movie.streamId
        // The in-flight set blocks duplicate requests, and the finally block empties it, so a
        // failed or blank plot is requested again next time.
        if (moviePlots.containsKey(streamId) || streamId in moviePlotJobs) return
        val activeRepository = repository ?: return
        moviePlotJobs.add(streamId)
        viewModelScope.launch {
            try {
                val plot = withContext(Dispatchers.IO) {
                    // The username and password are read when this block runs, not when the
                    // request was made.
                    activeRepository.getMoviePlot(username, password, streamId)
                }
                if (!plot.isNullOrBlank()) {
                    moviePlots = moviePlots + (streamId to plot)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The plot stays unavailable.
            } finally {
                moviePlotJobs.remove(streamId)
            }
        }
    }

    /** Progression VOD (0..1) issue de l'historique d'écoute, null si film
     *  jamais regardé ou sans position. L'identifiant du film est lu dans
     *  l'URL (dernier segment, sans extension). Lecture directe de la valeur
     *  courante du flow. */
    fun vodProgressFor(streamId: Int): Float? {
        // Example: ".../movie/u/p/1234.mkv" gives "1234.mkv", then "1234". A name without a dot is
        // kept whole. The first matching entry wins.
        val entry = watchHistory.value.firstOrNull { item ->
            item.url.contains("/movie/", ignoreCase = true) &&
                item.url.substringAfterLast('/').substringBeforeLast('.').toIntOrNull() == streamId
        } ?: return null
        // A zero duration would divide by zero.
        if (entry.durationMs <= 0L || entry.positionMs <= 0L) return null
        // Example: 30000 / 120000 gives 0.25. The value is clamped in case the position is past
        // the duration.
        return (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f)
    }

    /** Reprise série au niveau de la série (toutes saisons confondues) :
     *  l'entrée d'historique la plus récente qui porte une saison et un
     *  épisode. */
    fun seriesResumeFor(seriesId: Int): WatchHistoryItem? {
        // Returns null when no entry has both a season and an episode.
        return watchHistory.value
            .filter { it.seriesId == seriesId && it.seasonNumber != null && it.episodeNumber != null }
            .maxByOrNull { it.updatedAt }
    }
    var selectedMovie by mutableStateOf<Movie?>(null)

    var epgPrograms by mutableStateOf<List<EpgProgram>>(emptyList())
    var selectedChannelIcon by mutableStateOf<String?>(null)
    var selectedChannelName by mutableStateOf<String?>(null)
    var catchupStreams by mutableStateOf<List<LiveStream>>(emptyList())
    var selectedCatchupStream by mutableStateOf<LiveStream?>(null)
    var selectedCatchupProgramStart by mutableStateOf<String?>(null)
    /** Catch-up: selected day */
    var selectedCatchupDay by mutableStateOf(0)
    /** True when catch-up channels are available */
    var hasCatchupAvailable by mutableStateOf(false)

    /** Server timezone for catch-up; UTC when unknown */
    private var catchupServerTimeZone: java.util.TimeZone? = null
    internal val catchupTimeZone: java.util.TimeZone get() = catchupServerTimeZone ?: java.util.TimeZone.getTimeZone("UTC")

    var latestFhdMovies by mutableStateOf<List<Movie>>(emptyList())
    var explorerEvents by mutableStateOf<List<Pair<LiveStream, EpgProgram>>>(emptyList())
    var topDocumentaries by mutableStateOf<List<Movie>>(emptyList())

}
