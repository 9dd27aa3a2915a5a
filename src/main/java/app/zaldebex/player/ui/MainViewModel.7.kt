package app.zaldebex.player.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.repository.XtreamRepository
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

@Suppress("ktlint")
class MainViewModel(
    private val appSettings: AppSettings?,
    private val appContext: Context,
    private val currentDns: StateFlow<String>,
    private val currentPlaylistId: StateFlow<Int?>,
) : ViewModel() {

    private var catchupServerTimeZone: TimeZone? = null
    private var liveStreamsLoadJob: Job? = null
    private var repository: XtreamRepository? = null
    private var searchIndex: SearchIndex? = null
    private var searchJob: Job? = null
    private var selectedSeriesCategoryId: String? = null
    private var selectedVodCategoryId: String? = null
    private var seriesLoadJob: Job? = null
    private var vodStreamsLoadJob: Job? = null

    private val liveStreamsCache = mutableMapOf<String, List<LiveStream>>()
    private val favoriteLiveCache = ConcurrentHashMap<Int, LiveStream>()
    private val unavailableFavoriteIds = mutableSetOf<Int>()
    private val vodStreamsCache = mutableMapOf<String, List<Movie>>()
    private val seriesCache = mutableMapOf<String, List<Series>>()
    private var topChannelFillers: List<Int> = emptyList()

    fun login(name: String, h: String, u: String, p: String, liveProxyBaseUrl: String?, managedPlaylistId: String?, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val success = loginInternal(name, h, u, p, liveProxyBaseUrl, managedPlaylistId)
            onResult(success)
        }
    }

    fun addPlaylist(name: String, h: String, u: String, p: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val success = loginInternal(
                name = name,
                h = h,
                u = u,
                p = p,
                managedPlaylistId = null,
            )
            onResult(success)
        }
    }

    fun updatePlaylist(
        playlist: Playlist,
        name: String,
        h: String,
        u: String,
        p: String,
        onResult: (Boolean) -> Unit = {},
    ) {
        viewModelScope.launch {
            val success = loginInternal(
                name = name,
                h = h,
                u = u,
                p = p,
                managedPlaylistId = playlist.id,
            )
            onResult(success)
        }
    }

    fun deactivatePlaylist() {
        viewModelScope.launch {
            // The remembered playlist is cleared before the in-memory session is cleared.
            appSettings?.clearLastPlaylistId()
            clearActiveSession()
        }
    }

    /**
     * Jobs are cancelled first so that in-flight loads stop before the fields they write are
     * reset.
     */
    private fun clearActiveSession() {
        liveStreamsLoadJob?.cancel()
        vodStreamsLoadJob?.cancel()
        seriesLoadJob?.cancel()
        searchJob?.cancel()

        repository = null
        host = ""
        username = ""
        password = ""
        liveStreamProxyBaseUrl = null
        catchupServerTimeZone = null

        resetCatalogCounts()

        liveStreamsCache.clear()
        favoriteLiveCache.clear()
        unavailableFavoriteIds.clear()
        topChannelFillers = emptyList()
        vodStreamsCache.clear()
        seriesCache.clear()
        searchIndex = null

        categories = emptyList()
        streams = emptyList()
        selectedLiveCategoryId = null
        selectedLiveStreamId = null

        vodCategories = emptyList()
        vodStreams = emptyList()
        selectedVodCategoryId = null

        seriesCategories = emptyList()
        seriesList = emptyList()
        selectedSeriesCategoryId = null
        seriesInfo = null
        selectedSeries = null

        movieInfo = null
        selectedMovie = null

        epgPrograms = emptyList()
        catchupStreams = emptyList()
        selectedCatchupStream = null
        selectedCatchupProgramStart = null
        selectedChannelIcon = null
        selectedChannelName = null
        hasCatchupAvailable = false

        currentStreamId = null
        latestFhdMovies = emptyList()
        explorerEvents = emptyList()
        topDocumentaries = emptyList()
        currentEpgMap = emptyMap()

        searchQuery = ""
        searchResultsChannels = emptyList()
        searchResultsMovies = emptyList()
        searchResultsSeries = emptyList()
        isSearchIndexing = false

        isLoading = false
        error = null
    }

    private suspend fun loginInternal(
        name: String,
        h: String,
        u: String,
        p: String,
        liveProxyBaseUrl: String? = null,
        managedPlaylistId: String? = null,
    ): Boolean {
        // Rejected hosts leave the current session untouched, because clearing happens only after
        // this check. Both "http" and "https" hosts pass the prefix test.
        if (h.isBlank() || !h.startsWith("http")) {
            error = "Invalid Host URL"
            return false
        }

        // Clear the previous session before the new host and credentials are assigned, so load
        // jobs from the old playlist are cancelled and cannot fill caches belonging to the new
        // one.
        clearActiveSession()

        val playlistHost = playlistConnectionHost(h)
        host = playlistHost
        username = u
        password = p
        // A proxy base URL is kept only when it uses https. Any other value, including null,
        // leaves the proxy unset.
        val validProxyUrl = liveProxyBaseUrl?.takeIf { it.startsWith("https://") }
        liveStreamProxyBaseUrl = validProxyUrl
        catchupServerTimeZone = null
        // The DNS value is read once, so the repository built below keeps it even if currentDns
        // changes later.
        val dns = currentDns.value

        // If the repository cannot be built, the call returns before isLoading is raised, so no
        // loading state is left behind.
        try {
            // 1. Initial Setup
            repository = XtreamRepository(host, dns, appContext)
            resetCatalogCounts()
            liveStreamsCache.clear()
            favoriteLiveCache.clear()
            unavailableFavoriteIds.clear()
            topChannelFillers = emptyList()
            vodStreamsCache.clear()
            seriesCache.clear()
            searchIndex = null
            catchupStreams = emptyList()
            selectedCatchupStream = null
            hasCatchupAvailable = false
        } catch (e: Exception) {
            error = "Connection Error"
            return false
        }

        // The finally block resets this on every path below, whether the call succeeds, is
        // rejected or throws.
        isLoading = true

        try {
            // Ensure login happens on IO - with null safety
            val loginResponse = withContext(Dispatchers.IO) {
                repository?.login(username, password)
            }
            
            // A null response, including one caused by a null repository, is treated as invalid
            // credentials rather than as a connection failure.
            if (loginResponse?.userInfo != null) {
                val serverInfo = loginResponse.serverInfo
                catchupServerTimeZone = toValidatedTimeZone(serverInfo?.timezone)
                
                // 2. Save Playlist (Cache) - Suspended until operation finished
                val finalName = name.ifBlank { "PLAYLIST" }.uppercase()
                val expiry = toXtreamExpiryMillis(loginResponse.userInfo.expDate)

                // addPlaylist passes a null managedPlaylistId and updatePlaylist passes the edited
                // playlist's id.
                val id = savePlaylist(finalName, host, username, password, expiry, managedPlaylistId = managedPlaylistId)
                
                // 3. Fetch Categories/Data immediately
                fetchAllCategories(id)
                fetchCatchupStreams()
                
                return true
            } else {
                error = "Invalid credentials"
                return false
            }
        } catch (e: Exception) {
            error = "Login failed"
            return false
        } finally {
            isLoading = false
        }
    }
    
    fun fetchAllCategories(playlistId: Int? = currentPlaylistId.value, useCache: Boolean = true) {
        // Without an active playlist there is nothing to load or cache against, so the call does
        // nothing.
        if (playlistId == null) return
        
        viewModelScope.launch(Dispatchers.IO) {
            // Background fetch and cache of live, VOD and series categories
             try {
                 // Live Categories
                 val cachedLive = attachCachedLiveChannelCountKnownZeroHints(
                     categories = repository?.getLiveCategories() ?: emptyList(),
                     categoryCounts = if (useCache) {
                         // This maps category id to cached count. Rows whose stored count is null
                         // are left out, so those categories carry no hint.
                         db.categoryDao().getCategories("live", playlistId).mapNotNull {
                             it.channelCount?.let { count -> it.categoryId to count }
                         }.toMap()
                     } else {
                         emptyMap()
                     },
                 )
                 val cachedKodiLive = attachCachedLiveChannelCountKnownZeroHints(
                     categories = repository?.getCustomLiveCategories() ?: emptyList(),
                     categoryCounts = if (useCache) {
                         db.categoryDao().getCategories("kodi", playlistId).mapNotNull {
                             it.channelCount?.let { count -> it.categoryId to count }
                         }.toMap()
                     } else {
                         emptyMap()
                     },
                 )

                 // An empty live list keeps the current categories and leaves the stored rows
                 // untouched.
                 if (cachedLive.isNotEmpty()) {
                     categories = cachedLive
                     
                     // Initial channels fallback if empty
                     if (streams.isEmpty()) {
                         // The first real category is picked for the initial load, skipping the
                         // "FAV" and "Catchup" entries.
                         val initialCatId = cachedLive.firstOrNull { it.categoryId != "FAV" && it.categoryName != "Catchup" }?.categoryId
                         if (initialCatId != null) {
                             selectCategory(initialCatId)
                         }
                     }

                     // Persist Live categories to DB (Cache) without channels
                     if (cachedLive.isNotEmpty() && useCache) {
                         // Replace the existing Live categories of this playlist; Kodi categories are upserted separately
                         db.categoryDao().deleteCategoriesByType(playlistId, "live")

                         // A missing channel count is stored as -1; for example, null becomes -1
                         // and 12 stays 12.
                         val categoriesToInsert = cachedLive.map {
                            Category(
                                playlistId = playlistId,
                                categoryId = it.categoryId,
                                categoryName = it.categoryName,
                                type = "live",
                                channelCount = it.channelCount ?: -1,
                            )
                         }
                         // The insert runs after the delete, so live categories that the server no
                         // longer returns do not survive.
                         db.categoryDao().insertCategories(categoriesToInsert)

                         if (cachedKodiLive.isNotEmpty()) {
                             // Kodi rows are upserted and never deleted, so earlier Kodi
                             // categories stay even when they are absent from this list.
                             db.categoryDao().upsertCategories(cachedKodiLive.map {
                                 Category(
                                     playlistId = playlistId,
                                     categoryId = it.categoryId,
                                     categoryName = it.categoryName,
                                     type = "kodi",
                                     channelCount = it.channelCount ?: -1,
                                 )
                             })
                         }
                     }
                }

                 // VOD Categories (only if cache enabled)
                 if (useCache) {
                     val cachedVod = attachCachedCategoryItemCounts(repository?.getVodCategories() ?: emptyList())
                     vodCategories = cachedVod
                 }

                 // Series Categories (only if cache enabled)
                 if (useCache) {
                     val cachedSeries = attachCachedCategoryItemCounts(repository?.getSeriesCategories() ?: emptyList())
                     seriesCategories = cachedSeries
                 }

                 // Preload series for smooth "Top Recommanded" navigation
                 if (useCache) {
                    // Any earlier preload is cancelled, so only one series load runs at a time.
                    // Indexing starts only after selectSeriesCategory("0") returns in the same
                    // coroutine.
                    seriesLoadJob?.cancel()
                    seriesLoadJob = launch(Dispatchers.IO) {
                        selectSeriesCategory("0")
                        // After main list loaded, start background indexing
                        indexContent()
                    }
                 } else {
                    // Without the disk cache, reload the selected live category
                    selectCategory(selectedLiveCategoryId ?: "FAV")
                 }
                 
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing when no playlist is active. With useCache = false, the fetch skips reading and
     * writing the stored category counts.
     */
    fun refreshContent() {
        (currentPlaylistId.value)?.let { pid ->
            resetCatalogCounts()
            liveStreamsCache.clear()
            favoriteLiveCache.clear()
            unavailableFavoriteIds.clear()
            topChannelFillers = emptyList()
            vodStreamsCache.clear()
            seriesCache.clear()
            searchIndex = null
            isLoading = true
            fetchAllCategories(pid, useCache = false)
        }
    }
}
