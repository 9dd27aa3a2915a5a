/*
 * Holds the screen state of an IPTV player and runs every load behind it. Login builds an
 * XtreamRepository from the host and the DNS setting, saves the playlist, then loads the
 * categories and the catch-up channel list. Each list load (live, VOD, series, home rows, search
 * index) runs in a viewModelScope coroutine on the IO dispatcher and writes its result back on the
 * main thread. The repository, the credentials and the bounded in-memory caches make up one
 * session: clearActiveSession and the login path reset them together, so a new playlist never sees
 * data from the previous one. Settings come from AppSettings flows exposed as StateFlows, and
 * favourites, hidden categories and cached categories come from PlaylistDao.
 */
package app.zaldebex.player.ui

import android.content.Context
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.CategoryEntity
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.FavoriteMedia
import app.zaldebex.player.data.local.HiddenCategory
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.local.preserveCategoryOrder
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.model.SeriesInfo
import app.zaldebex.player.data.repository.XtreamRepository
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.UpdateManager
import app.zaldebex.player.utils.ZaldebexEdition
import app.zaldebex.player.utils.ZaldebexRelease
import java.util.Collections
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext


/**
 * Size of the "-2" recent lists: fetchVodStreams and fetchSeries keep this many entries from a
 * whole-catalogue scan.
 */
private const val RECENT_LIMIT = 20
/**
 * Default for the limit parameter of loadTopChannels.
 */
private const val HOME_TOP_CHANNELS = 6
/**
 * Error text that onSearchQueryChange sets when building the search index runs out of memory.
 */
private const val CATALOGUE_TOO_LARGE =
    "Bibliothèque trop volumineuse pour la mémoire de cet appareil"

// Matches "docu", "documentaire" or "documentary" (optionally followed by "s") as a whole word,
// so names that merely begin with "doc" (DOCUMAX, DOCTOR, DOCUCAT, …) do not match.
private val DOCUMENTARY_TITLE =
    Regex("""\bdocu(ment(aire|ary))?s?\b""", RegexOption.IGNORE_CASE)

/**
 * Resolves a trimmed time-zone id. [TimeZone.getTimeZone] falls back to GMT for unknown ids,
 * so a GMT result is only accepted when GMT/UTC was explicitly requested.
 */
private fun String?.toValidatedTimeZone(): TimeZone? {
    // A null, empty or all-blank id gives null before any lookup; a padded id such as "
    // Europe/Paris " is trimmed first.
    val id = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val zone = TimeZone.getTimeZone(id)
    val explicitGmt = id.equals("GMT", ignoreCase = true) ||
        id.equals("UTC", ignoreCase = true) ||
        id.startsWith("GMT", ignoreCase = true)
    // TimeZone.getTimeZone returns GMT for an id it does not know. An id such as "Nowhere/City"
    // therefore yields null here, while "GMT" itself is kept as GMT.
    return if (zone.id == "GMT" && !explicitGmt) null else zone
}

/**
 * ViewModel behind `MainActivity`: loads the playlist categories, caches
 * them and hands the results to the UI.
 *
 * Each argument defaults to null, but the requireNotNull checks below throw
 * IllegalArgumentException during construction if any of them is still null, so all four must be
 * supplied.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class MainViewModel(
    dao: PlaylistDao? = null,
    settings: AppSettings? = null,
    updateManager: UpdateManager? = null,
    context: Context? = null
) : ViewModel() {

    internal val playlistDao: PlaylistDao = requireNotNull(dao)
    internal val appSettings: AppSettings = requireNotNull(settings)
    private val updateManager: UpdateManager = requireNotNull(updateManager)
    /**
     * Storing the application context rather than the passed one means the ViewModel never keeps
     * an Activity context alive; it is used to build each XtreamRepository and to show toasts.
     */
    private val appContext: Context = requireNotNull(context).applicationContext
    /**
     * Held by fetchAllCategories while it saves all three category types and by moveCategory while
     * it rewrites one type, so the two cannot interleave their writes of the stored order.
     */
    internal val categoryOrderMutex = Mutex()

    private companion object {
        const val TAG = "MainViewModel"
        const val MEDIA_TYPE_MOVIE = "movie"
        const val MEDIA_TYPE_SERIES = "series"
        // Day value that selectCatchupStream and openCatchupGuide restore; selectCatchupProgram
        // can set any other day.
        const val TV_CATCHUP_TODAY_INDEX = 7
    }

    /**
     * Channel and programme of the running catch-up playback. startCatchupPlayback sets them,
     * preparePlayback clears them, and advanceCatchupPlayback reads them to pick the next
     * programme.
     */
    private var activeCatchupProgram: EpgProgram? = null
    private var activeCatchupStream: LiveStream? = null
    /**
     * Server time zone from the login response, already checked by toValidatedTimeZone; null until
     * login succeeds and after clearActiveSession.
     */
    private var catchupServerTimeZone: TimeZone? = null
    /**
     * Playlist that recallHistory belongs to. When it differs from currentPlaylistId, the history
     * is ignored by the recall methods and reset by prepareLivePlayback.
     */
    private var recallPlaylistId: Int? = null

    /**
     * Null whenever no session is active; most loaders call it through ?. and fall back to empty
     * lists. loginInternal, updateDns and resetSettings replace it, and loadCatalogCount compares
     * instances to detect a replacement.
     */
    internal var repository: XtreamRepository? = null
    
    /**
     * Each load keeps its Job so that a new request cancels the one still running, and
     * clearActiveSession can stop all of them at logout.
     */
    private var liveStreamsLoadJob: Job? = null
    private var vodStreamsLoadJob: Job? = null
    // Handle of the running series fetch; a newer request cancels the older one.
    private var seriesLoadJob: Job? = null
    private var topChannelsJob: Job? = null
    /**
     * Category currently shown in the VOD and series screens; updateParentalCategories checks them
     * to decide whether the favourites list ("-1") has to be reloaded.
     */
    internal var selectedVodCategoryId: String? = null
    internal var selectedSeriesCategoryId: String? = null
    /**
     * Episode markers for the current playback. prepareEpisodePlayback sets them, and
     * preparePlayback sets them back to null for any other kind of content.
     */
    internal var playbackSeriesId: Int? = null
    internal var playbackSeasonNumber: Int? = null
    internal var playbackEpisodeNumber: Int? = null
    
    // Active Playlist Credentials
    var host by mutableStateOf("")
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var liveStreamProxyBaseUrl by mutableStateOf<String?>(null)
        private set

    // Live TV State
    var categories by mutableStateOf<List<Category>>(emptyList())
    var streams by mutableStateOf<List<LiveStream>>(emptyList())
    /**
     * Element count per content type, filled one type at a time by loadCatalogCount and emptied by
     * resetCatalogCounts.
     */
    var catalogCounts by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    // Running catalog count jobs, keyed by category id.
    private val catalogCountJobs = mutableMapOf<String, Job>()
    /**
     * Set by fetchStreams before it loads; prepareLivePlayback(stream) prefers it over the
     * stream's own category.
     */
    var selectedLiveCategoryId by mutableStateOf<String?>(null)
    
    // Movies State
    var vodCategories by mutableStateOf<List<Category>>(emptyList())
    var vodStreams by mutableStateOf<List<Movie>>(emptyList())

    // Series State
    var seriesCategories by mutableStateOf<List<Category>>(emptyList())
    var seriesList by mutableStateOf<List<Series>>(emptyList())
    var seriesInfo by mutableStateOf<SeriesInfo?>(null)
    var selectedSeries by mutableStateOf<Series?>(null)
    
    // Movie Info State
    var movieInfo by mutableStateOf<MovieInfo?>(null)
    /** Plots cachées par [Movie.streamId], chargées à la demande via
     *  [requestMoviePlot]. */
    var moviePlots by mutableStateOf<Map<Int, String>>(emptyMap())
        private set
    /**
     * Stream ids whose plot request is in flight. requestMoviePlot adds the id before launching
     * and removes it in finally, so one movie never has two requests running at once.
     */
    private val moviePlotJobs = mutableSetOf<Int>()
    var selectedMovie by mutableStateOf<Movie?>(null)

    var epgPrograms by mutableStateOf<List<EpgProgram>>(emptyList())
    var selectedChannelIcon by mutableStateOf<String?>(null)
    var selectedChannelName by mutableStateOf<String?>(null)

    // TV Catch-Up State
    var catchupStreams by mutableStateOf<List<LiveStream>>(emptyList())
    var selectedCatchupStream by mutableStateOf<LiveStream?>(null)
    /**
     * Start timestamp of the programme picked in the catch-up guide; it is cleared whenever
     * another channel is selected.
     */
    var selectedCatchupProgramStart by mutableStateOf<String?>(null)
    /** Catch-up: selected day */
    var selectedCatchupDay by mutableStateOf(0)
    /** True when catch-up channels are available */
    var hasCatchupAvailable by mutableStateOf(false)

    /** Server timezone for catch-up; UTC when unknown */
    internal val catchupTimeZone: java.util.TimeZone get() = catchupServerTimeZone ?: java.util.TimeZone.getTimeZone("UTC")
    
    var latestFhdMovies by mutableStateOf<List<Movie>>(emptyList())
    /**
     * Home row: each of the first live streams paired with the first entry of its short EPG, or
     * null when the server returned none.
     */
    var explorerEvents by mutableStateOf<List<Pair<LiveStream, EpgProgram?>>>(emptyList())
    var topDocumentaries by mutableStateOf<List<Movie>>(emptyList())
    
    /**
     * Cleared by fetchStreams at the start of every category load, so EPG entries of the previous
     * list are not shown next to the new streams.
     */
    var currentEpgMap by mutableStateOf<Map<Int, EpgProgram>>(emptyMap())

    // UI State
    var isLoading by mutableStateOf(false)

    /**
     * Starts true and is set false in the finally block of the init auto-login coroutine, whether
     * auto-login ran, was skipped or failed.
     */
    var isAutoLoggingIn by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
    /**
     * Stream used by fetchEpg and by the (duration, start) form of getCatchupUrl;
     * startCatchupPlayback also sets it.
     */
    var currentStreamId by mutableStateOf<Int?>(null) // For managing playback state
    // Search State
    var searchQuery by mutableStateOf("")
    var searchResultsChannels by mutableStateOf<List<LiveStream>>(emptyList())
    var searchResultsMovies by mutableStateOf<List<Movie>>(emptyList())
    var searchResultsSeries by mutableStateOf<List<Series>>(emptyList())
    var isSearchIndexing by mutableStateOf(false)
        private set
    /**
     * Built lazily by the first search of two or more characters, then reused by later queries.
     * Every cache reset sets it to null, so the next search rebuilds it from the current session.
     */
    private var searchIndex: SearchIndex? = null
    private var searchJob: Job? = null

    // Update State
    var updateAvailable by mutableStateOf<ZaldebexRelease?>(null)
    /**
     * Reset to 0 by discardManagedPlaylists once the managed playlists are removed.
     */
    var managedLockedPlaylistCount by mutableStateOf(0)
    /**
     * Download progress and error are the update manager's own flows, forwarded as they are.
     */
    val downloadProgress: StateFlow<Int?> = this.updateManager.downloadProgress
    val updateError: StateFlow<String?> = this.updateManager.updateError

    // Database State
    val playlists: Flow<List<Playlist>> = playlistDao.getAllPlaylists()

    // Reactive DNS Setting
    val currentDns = appSettings?.dnsProvider?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), "8.8.8.8") 
        ?: kotlinx.coroutines.flow.MutableStateFlow("8.8.8.8")

    /**
     * Each settings StateFlow below uses WhileSubscribed(5000): it follows the stored value while
     * the UI collects it and for five seconds after the last collector leaves, and starts from the
     * given default until the first stored value arrives.
     */
    val checkUpdatesEnabled = appSettings?.checkUpdates?.stateIn(
        viewModelScope, 
        kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), 
        true
    ) ?: kotlinx.coroutines.flow.MutableStateFlow(true)

    // Auto-login setting (reactive)
    val autoLoginEnabled = appSettings?.autoLogin?.stateIn(
        viewModelScope,
        kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000),
        true
    ) ?: kotlinx.coroutines.flow.MutableStateFlow(true)

    // Network buffer level setting (reactive)
    val networkBuffer = appSettings?.networkBuffer?.stateIn(
        viewModelScope,
        kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000),
        "medium"
    ) ?: kotlinx.coroutines.flow.MutableStateFlow("medium")

    // Live stream output format (reactive), "ts" by default.
    val liveStreamFormat = appSettings?.liveStreamFormat?.stateIn(
        viewModelScope,
        kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000),
        "ts"
    ) ?: kotlinx.coroutines.flow.MutableStateFlow("ts")

    /**
     * These StateFlows follow the same pattern. Code that reads .value without collecting, such as
     * liveUrlFor with liveStreamFormat or vodProgressFor with watchHistory, gets the latest value
     * received while a collector was active, or the default.
     */
    val playerEngine = appSettings?.playerEngine?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), "system") ?: kotlinx.coroutines.flow.MutableStateFlow("system")
    val preferredSubtitleLang = appSettings?.preferredSubtitleLang?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), "off") ?: kotlinx.coroutines.flow.MutableStateFlow("off")
    val watchHistory = appSettings?.watchHistory?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList()) ?: kotlinx.coroutines.flow.MutableStateFlow(emptyList())
    val showHomeBanner = appSettings?.showHomeBanner?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), false) ?: kotlinx.coroutines.flow.MutableStateFlow(false)
    val showContinueWatching = appSettings?.showContinueWatching?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), true) ?: kotlinx.coroutines.flow.MutableStateFlow(true)
    val showTopDocumentaries = appSettings?.showTopDocumentaries?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), false) ?: kotlinx.coroutines.flow.MutableStateFlow(false)
    val showRecentMovies = appSettings?.showRecentMovies?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), false) ?: kotlinx.coroutines.flow.MutableStateFlow(false)
    // Live category recency and usage.
    val liveCategoryRecency = appSettings?.liveCategoryRecency?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyMap()) ?: kotlinx.coroutines.flow.MutableStateFlow(emptyMap())
    /**
     * Per-category recency and usage maps, kept in AppSettings and written through
     * recordLiveCategoryUsage.
     */
    val liveCategoryUsage = appSettings?.liveCategoryUsage?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyMap()) ?: kotlinx.coroutines.flow.MutableStateFlow(emptyMap())

    // Parental controls
    val parentalControlEnabled = appSettings?.parentalControl?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), false) ?: kotlinx.coroutines.flow.MutableStateFlow(false)
    /**
     * Stored parental PIN; the literal is only the initial value shown before the stored one
     * arrives.
     */
    val parentalPin = appSettings?.parentalPin?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), "0000") ?: kotlinx.coroutines.flow.MutableStateFlow("0000")

    /**
     * Text scale of the live overlay; resetSettings sets it back to 1.0.
     */
    val liveOverlayTextScale = appSettings?.liveOverlayTextScale?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), 1.0f) ?: kotlinx.coroutines.flow.MutableStateFlow(1.0f)

    // Playback State
    var playbackTitle by mutableStateOf("")
    var playbackImageUrl by mutableStateOf<String?>(null)
    var playbackStartPositionMs by mutableStateOf(0L)
    
    // Sidebar specific state
    var selectedLiveStreamId by mutableStateOf<Int?>(null)
    /** Live channel currently playing. */
    var playingLiveStreamId by mutableStateOf<Int?>(null)
        /**
         * Set only at the end of prepareLivePlayback and cleared by preparePlayback, so it is
         * non-null exactly while live playback is prepared; toggleCurrentLiveFavorite relies on
         * it.
         */
        private set
    // Parental control: category ids per content type
    private val _parentalLiveCategoryIds = mutableStateOf<Set<String>>(emptySet())
    /**
     * Only the live set is held in Compose state, so screens that read it recompose when it
     * changes; the VOD and series sets are plain fields read inside the fetch coroutines.
     */
    var parentalLiveCategoryIds: Set<String>
        get() = _parentalLiveCategoryIds.value
        private set(value) { _parentalLiveCategoryIds.value = value }
    private var parentalVodCategoryIds: Set<String> = emptySet()
    private var parentalSeriesCategoryIds: Set<String> = emptySet()

    /**
     * Started Eagerly, unlike the settings flows, so .value holds the last playlist id even when
     * nothing collects it. Almost every loader reads currentPlaylistId.value to tag or check its
     * result.
     */
    val currentPlaylistId: StateFlow<Int?> = appSettings?.lastPlaylistId?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, null) 
        ?: kotlinx.coroutines.flow.MutableStateFlow<Int?>(null)

    // Active playlist flow: source for the playlist-specific Room flows below.
    val activePlaylistId: kotlinx.coroutines.flow.StateFlow<Int?> = currentPlaylistId

    // Reactive Data from DB (Playlist Specific)
    val channelUsage = appSettings?.channelUsage?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyMap()) ?: kotlinx.coroutines.flow.MutableStateFlow(emptyMap())

    /**
     * flatMapLatest drops the previous playlist's DAO flow as soon as the active id changes; a
     * null id gives an empty list.
     */
    val favoriteMovies = activePlaylistId.flatMapLatest { pid ->
        if (pid != null) playlistDao?.getFavoriteMedia(pid, MEDIA_TYPE_MOVIE) ?: kotlinx.coroutines.flow.flowOf(emptyList()) else kotlinx.coroutines.flow.flowOf(emptyList())
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList())
    
    val favoriteSeries = activePlaylistId.flatMapLatest { pid ->
        if (pid != null) playlistDao?.getFavoriteMedia(pid, MEDIA_TYPE_SERIES) ?: kotlinx.coroutines.flow.flowOf(emptyList()) else kotlinx.coroutines.flow.flowOf(emptyList())
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList())

    // Catégories masquées de la playlist active.
    val hiddenCategories = activePlaylistId.flatMapLatest { pid ->
        if (pid != null) playlistDao?.getHiddenCategories(pid) ?: kotlinx.coroutines.flow.flowOf(emptyList())
        else kotlinx.coroutines.flow.flowOf(emptyList())
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Read once at construction: on the legacy edition the caches below keep half as many
     * categories.
     */
    private val legacyMemory = ZaldebexEdition.isLegacy5

    // Caches d'instance, bornés en taille (plus petits en édition Legacy 5).
    // Cached live streams, keyed by category id.
    internal val liveStreamsCache = boundedCache<List<LiveStream>>(if (legacyMemory) 4 else 8)
    /**
     * Unlike the other caches this is a ConcurrentHashMap, which rejects null keys and values.
     * Written from the IO dispatcher and read on the caller's thread.
     */
    internal val favoriteLiveCache = ConcurrentHashMap<Int, LiveStream>()

    // Ids of favorite live streams found to be unavailable.
    internal val unavailableFavoriteIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /**
     * VOD lists per category; fetchVodStreams never stores the favourites pseudo-category "-1".
     */
    private val vodStreamsCache = boundedCache<List<Movie>>(if (ZaldebexEdition.isLegacy5) 2 else 4)
    // In-memory series cache keyed by categoryId. The favourites pseudo-category
    // ("-1") is never cached because it changes with the user's favourites.
    private val seriesCache = boundedCache<List<Series>>(if (ZaldebexEdition.isLegacy5) 2 else 4)

    // Référence au job d'auto-login.
    private var autoLoginJob: Job? = null


    /**
     * Auto-login runs only when the stored setting is true, or when no value could be read.
     * CancellationException is rethrown so the coroutine ends as cancelled; any other failure only
     * sets the error text.
     */
    init {
        autoLoginJob = viewModelScope.launch {
            try {
                val autoLogin = appSettings?.autoLogin?.firstOrNull() ?: true
                if (autoLogin) {
                    checkAutoLogin()
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Auto-login failed"
            } finally {
                isAutoLoggingIn = false
            }
        }
        // Runs beside auto-login without waiting for it. A disabled setting skips the check, and a
        // failure leaves updateAvailable as it was.
        viewModelScope.launch {
            try {
                val updatesEnabled = appSettings?.checkUpdates?.firstOrNull() ?: true
                if (!updatesEnabled) return@launch
                val release = updateManager?.checkForUpdates()
                updateAvailable = release
            } catch (e: Exception) {
                // Update check failures are ignored.
            }
        }
    }

    var topChannels by mutableStateOf<List<LiveStream>>(emptyList())
    /**
     * Cleared along with the catalogue caches whenever the session or its memory is reset.
     */
    internal var topChannelFillers: List<Int> = emptyList()


    /**
     * Reloads the live, VOD and series categories of playlist [pId].
     * With [useCache] the cached categories are shown first while the
     * fresh ones are being fetched.
     */
    fun fetchAllCategories(useCache: Boolean, pId: Int) {
        // Steps in order: read the cached categories, show them, start the home rows, fetch the
        // three types from the server in parallel, save them under categoryOrderMutex, hand the
        // saved order to the UI, and start the home rows again with the fresh categories.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                var cachedLiveCategories = emptyList<CategoryEntity>()
                var cachedVodCategories = emptyList<CategoryEntity>()
                var cachedSeriesCategories = emptyList<CategoryEntity>()

                if (useCache) {
                    cachedLiveCategories = playlistDao?.getCachedCategories(pId, "live")?.firstOrNull() ?: emptyList()
                    cachedVodCategories = playlistDao?.getCachedCategories(pId, "vod")?.firstOrNull() ?: emptyList()
                    cachedSeriesCategories = playlistDao?.getCachedCategories(pId, "series")?.firstOrNull() ?: emptyList()
                }

                // The cached lists are shown only when the live cache has entries; a cache holding
                // only VOD or series categories is not shown at this step.
                if (cachedLiveCategories.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        updateCategoryLists(cachedLiveCategories, cachedVodCategories, cachedSeriesCategories)
                    }
                }

                // This first call works with whatever categories the screen already holds, for
                // example the cached ones just applied; the call after saving uses the fresh ones.
                fetchHomeData()

                // The three category requests run in parallel inside this scope; a null repository
                // yields empty lists, which are still saved.
                val (liveCategories, vodCategories, seriesCategories) = coroutineScope {
                    AllCategoriesFetch(this@MainViewModel).run(this)
                }

                // Serialize the category saves with other writers of the category order.
                categoryOrderMutex.withLock {
                    // Each call returns the list in its saved order; that order, not the raw
                    // server order, is what reaches the UI.
                    val liveCategoryIds = saveCategoriesToCache(pId, liveCategories, "live")
                    val vodCategoryIds = saveCategoriesToCache(pId, vodCategories, "vod")
                    val seriesCategoryIds = saveCategoriesToCache(pId, seriesCategories, "series")

                    // Hand the saved category IDs to the UI
                    withContext(Dispatchers.Main) {
                        onCategoryIdsSaved(pId, liveCategoryIds, vodCategoryIds, seriesCategoryIds)
                    }
                }

                fetchHomeData()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Log.e(TAG, "[ReloadError] Error fetching all categories: ${e.message}", e)
                    toast("Failed to load content", Toast.LENGTH_SHORT)
                    loadingOverlay.hide()
                }
            } catch (e: OutOfMemoryError) {
                // Free the cached catalogue data before reporting the failure
                releaseCatalogueMemory()
                withContext(Dispatchers.Main) {
                    Log.e(TAG, "[CriticalOOM-MainActivity] Out of memory during reload, cleared all caches")
                    loadingOverlay.hide()
                    toast("Out of memory!", Toast.LENGTH_LONG)
                }
            } finally {
                // Only hide the loading overlay on a fresh fetch (not a cache load)
                if (!useCache) {
                    withContext(Dispatchers.Main) {
                        loadingOverlay.hide()
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the count is already known, a count job for this type is running, or no
     * repository is set. The repository and credentials are captured now so the IO work uses the
     * session of this call.
     */
    fun loadCatalogCount(type: String) {
        if (catalogCounts.containsKey(type)) return
        if (catalogCountJobs[type]?.isActive == true) return
        val activeRepository = repository ?: return
        val activeUsername = username
        val activePassword = password
        catalogCountJobs[type] = viewModelScope.launch {
            try {
                val count = withContext(Dispatchers.IO) {
                    countCatalog(type, activeRepository, activeUsername, activePassword)
                }
                // A count that finishes after a logout or a new login is dropped: the repository
                // instance no longer matches. A null count is not stored either, so a later call
                // tries again.
                if (this@MainViewModel.repository === activeRepository && count != null) {
                    catalogCounts = catalogCounts + (type to count)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The count stays unavailable.
            } catch (_: OutOfMemoryError) {
                releaseCatalogueMemory()
            }
        }
    }

    /**
     * Cancels the running count jobs before clearing the map, so none of them can add a count for
     * the session being reset.
     */
    private fun resetCatalogCounts() {
        catalogCountJobs.values.forEach { it.cancel() }
        catalogCountJobs.clear()
        catalogCounts = emptyMap()
    }

    fun requestMoviePlot(movie: Movie) {
        val streamId = movie.streamId
        // A plot already known, or one being fetched, is not requested again.
        if (moviePlots.containsKey(streamId) || streamId in moviePlotJobs) return
        val activeRepository = repository ?: return
        moviePlotJobs.add(streamId)
        viewModelScope.launch {
            try {
                val plot = withContext(Dispatchers.IO) {
                    moviePlot(this@MainViewModel, activeRepository, streamId)
                }
                // Blank or null plots are not stored, so a later call for the same movie will
                // request it again.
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
        // Takes the first history entry whose URL contains "/movie/" and whose last path segment,
        // without its extension, is the stream id: ".../movie/u/p/123.mkv" gives "123" and matches
        // 123.
        val entry = watchHistory.value.firstOrNull { item ->
            item.url.contains("/movie/", ignoreCase = true) &&
                item.url.substringAfterLast('/').substringBeforeLast('.').toIntOrNull() == streamId
        } ?: return null
        // Entries without a positive duration or position count as not watched.
        if (entry.durationMs <= 0L || entry.positionMs <= 0L) return null
        // Example: a position of 30 minutes in a 90-minute film gives 0.333; values outside 0..1
        // are clamped.
        return (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f)
    }

    /** Reprise série au niveau de la série (toutes saisons confondues) :
     *  l'entrée d'historique la plus récente qui porte une saison et un
     *  épisode. */
    fun seriesResumeFor(seriesId: Int): WatchHistoryItem? {
        // Entries without a season or an episode number are ignored; among the rest the largest
        // updatedAt wins, and null is returned when none is left.
        return watchHistory.value
            .filter { it.seriesId == seriesId && it.seasonNumber != null && it.episodeNumber != null }
            .maxByOrNull { it.updatedAt }
    }

    /**
     * A null category id is never restricted.
     */
    private fun Set<String>.restricts(categoryId: String?): Boolean = categoryId != null && contains(categoryId)

    fun isParentalLiveCategory(categoryId: String?): Boolean = parentalLiveCategoryIds.restricts(categoryId)

    /** Stores the parental category sets and reloads each "-1" list whose set changed. */
    fun updateParentalCategories(live: Set<String>, vod: Set<String>, series: Set<String>) {
        // The three comparisons are made before any set is overwritten; otherwise every set would
        // already compare equal to itself.
        val liveChanged = live != _parentalLiveCategoryIds.value
        val vodChanged = vod != parentalVodCategoryIds
        val seriesChanged = series != parentalSeriesCategoryIds
        _parentalLiveCategoryIds.value = live
        parentalVodCategoryIds = vod
        parentalSeriesCategoryIds = series
        // Only the favourites lists ("-1") are filtered by the parental sets at load time, so only
        // those are reloaded, and only when they are the list on screen.
        if (liveChanged && selectedLiveCategoryId == "-1") fetchStreams("-1")
        if (vodChanged && selectedVodCategoryId == "-1") fetchVodStreams("-1")
        if (seriesChanged && selectedSeriesCategoryId == "-1") fetchSeries("-1")
    }
    /** Favorite name, suffixed when its stream is marked unavailable. */
    private fun FavoriteChannel.unavailableAwareName(): String {
        // A favourite with an id in unavailableFavoriteIds gets the suffix appended after its
        // name; all others keep the stored name.
        if (unavailableFavoriteIds.contains(streamId)) {
            return name + " \u00b7 indisponible"
        }
        return name
    }

    /** Synchronized map that drops its eldest entry once it holds more than [max] entries. */
    private fun <V> boundedCache(max: Int): MutableMap<String, V> = Collections.synchronizedMap(
        object : LinkedHashMap<String, V>(16, 0.75f, true) {
            // The LinkedHashMap is built with accessOrder = true, so reads move an entry to the
            // end and the entry removed is the least recently used one. With max = 4, the fifth
            // distinct category evicts whichever of the other four was touched longest ago. The
            // synchronizedMap wrapper is there because the IO dispatcher writes these maps while
            // other threads read them.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>?): Boolean = size > max
        }
    )

    /**
     * Drops every in-memory catalogue cache, the favourite stream cache and the search index, but
     * keeps the lists already on screen and the session; called from each OutOfMemoryError
     * handler.
     */
    internal fun releaseCatalogueMemory() {
        liveStreamsCache.clear()
        favoriteLiveCache.clear()
        unavailableFavoriteIds.clear()
        topChannelFillers = emptyList()
        vodStreamsCache.clear()
        seriesCache.clear()
        searchIndex = null
    }

    /**
     * The download runs in viewModelScope; progress and failures arrive through downloadProgress
     * and updateError.
     */
    fun downloadUpdate(release: ZaldebexRelease) {
        viewModelScope.launch { updateManager?.downloadAndInstall(release) }
    }
    
    fun clearUpdateError() {
        updateManager?.clearUpdateError()
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // AUTO-LOGIN
    // ═══════════════════════════════════════════════════════════════════════════
    
    private suspend fun checkAutoLogin() {
        // Returns without any error when there is no settings object, no stored playlist id or no
        // matching playlist row.
        val settings = appSettings ?: return
        val lastId = settings.lastPlaylistId?.firstOrNull() ?: return
        val playlist = withContext(Dispatchers.IO) { playlistDao?.getPlaylistById(lastId) } ?: return
        loginInternal(playlist.name, playlist.host, playlist.user, playlist.pass, playlist.liveStreamProxyBaseUrl, playlist.managedPlaylistId)
    }


    /**
     * onResult is called on the main thread with the result of loginInternal once it finishes.
     */
    fun login(alias: String, host: String, user: String, pass: String, liveStreamProxyBaseUrl: String? = null, managedPlaylistId: String? = null, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val success = loginInternal(alias, host, user, pass, liveStreamProxyBaseUrl, managedPlaylistId)
            onResult(success)
        }
    }

    /**
     * The whole add-and-report flow, including the callback, is handled by addPlaylistAndReport.
     */
    fun addPlaylist(name: String, host: String, user: String, pass: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            addPlaylistAndReport(this@MainViewModel, host, user, pass, name, onResult)
        }
    }

    fun updatePlaylist(
        playlist: Playlist,
        name: String,
        host: String,
        user: String,
        pass: String,
        onResult: (Boolean) -> Unit = {},
    ) {
        viewModelScope.launch {
            updatePlaylistRun(playlist, onResult, host, name, user, pass)
        }
    }

    /**
     * The stored playlist id is cleared first, then the in-memory session.
     */
    fun deactivatePlaylist() {
        viewModelScope.launch {
            appSettings?.clearLastPlaylistId()
            clearActiveSession()
        }
    }

    /**
     * The running loads are cancelled first, so none of them starts writing to the state that is
     * reset below.
     */
    internal fun clearActiveSession() {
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

        // Also cancels the pending catalogue count jobs.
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

    /**
     * Returns true only when the server reported user info. Any earlier session is cleared before
     * the new credentials are set, so nothing from the previous playlist stays visible.
     */
    internal suspend fun loginInternal(
        name: String,
        hostUrl: String,
        user: String,
        pass: String,
        liveProxyBaseUrl: String? = null,
        managedPlaylistId: String? = null,
    ): Boolean {
        if (hostUrl.isBlank() || !hostUrl.startsWith("http")) {
            error = "Invalid Host URL"
            return false
        }

        clearActiveSession()

        val playlistHost = playlistConnectionHost(hostUrl)
        host = playlistHost
        username = user
        password = pass
        val validProxyUrl = liveProxyBaseUrl?.takeIf { it.startsWith("https://") }
        liveStreamProxyBaseUrl = validProxyUrl
        catchupServerTimeZone = null
        // Read once here; the repository keeps this DNS choice until updateDns or resetSettings
        // builds a new one.
        val dns = currentDns.value

        // Building the repository is the only step in this block that can fail; a failure ends the
        // login as a connection error before isLoading is touched.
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

        isLoading = true

        try {
            // Ensure login happens on IO - with null safety
            val loginResponse = withContext(Dispatchers.IO) {
                repository?.login(username, password)
            }
            
            if (loginResponse?.userInfo != null) {
                val serverInfo = loginResponse.serverInfo
                // An unknown server zone leaves catchupServerTimeZone null, and catchupTimeZone
                // then falls back to UTC.
                catchupServerTimeZone = serverInfo?.timezone.toValidatedTimeZone()
                
                // 2. Save Playlist (Cache) - Suspended until operation finished
                val finalName = name.ifBlank { "PLAYLIST" }.uppercase()
                val expiry = loginResponse.userInfo.expDate.toXtreamExpiryMillis()

                // savePlaylist may return null; the fetchAllCategories overload below then returns
                // without loading anything.
                val id = savePlaylist(finalName, host, username, password, expiry, managedPlaylistId = managedPlaylistId)
                
                // 3. Fetch Categories/Data immediately
                fetchAllCategories(id)
                // Runs once the repository and credentials are set; fetchCatchupStreams does
                // nothing if a list is already present.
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
            // Clears isLoading when the login call ends; the category and catch-up loads it
            // started keep running.
            isLoading = false
        }
    }
    
    /**
     * The default playlist id is read at call time; a null id makes the call do nothing.
     */
    fun fetchAllCategories(playlistId: Int? = currentPlaylistId.value, useCache: Boolean = true) {
        if (playlistId == null) return
        
        fetchAllCategories(useCache, playlistId)
    }

    /**
     * Does nothing when no playlist is active. With useCache = false, the fetch skips reading the
     * cached categories.
     */
    fun refreshContent() {
        (currentPlaylistId.value)?.let { pid ->
            resetCatalogCounts()
            // Every cache is emptied before the reload so the following loads go to the server;
            // isLoading stays true until the fetch's finally block, which hides the overlay
            // because useCache is false.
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

    /**
     * Rewrites the cached categories of one type and returns them in the order that was saved.
     */
    suspend fun saveCategoriesToCache(
        pId: Int, 
        list: List<Category>, 
        type: String
    ): List<Category> {
        // 1. Get previous categories to preserve order
        val oldList = if (playlistDao != null) {
            // The previous list supplies the order the user had before; an empty cache yields an
            // empty previous list.
            playlistDao.getCachedCategories(pId, type)?.firstOrNull() ?: emptyList()
        } else {
            emptyList()
        }

        // 2. Preserve order of previously seen categories
        val preservedList = preserveCategoryOrder(list, oldList)

        // 3. Update cache and return ordered list
        val entities = preservedList.mapIndexed { index, cat ->
            CategoryEntity(
                categoryId = cat.categoryId,
                playlistId = pId,
                type = type,
                categoryName = cat.categoryName,
                parentId = cat.parentId,
                order = index
            )
        }
        

        // Replace the cached categories with the ordered list
        playlistDao?.replaceCachedCategories(pId, type, entities)

        // Each entity's order equals its index in this list, so [A, B, C] is stored as 0, 1, 2 and
        // returned as [A, B, C].
        return preservedList
    }


    /**
     * Loads the home screen rows in the background: the newest FHD movies, documentaries
     * (from a documentary category if one exists, otherwise matched by title) and the first
     * live streams with their current programme, then publishes them on the main thread.
     * On running out of memory the catalogue caches are released.
     */
    fun fetchHomeData() {
        // The documentary row comes from the first VOD category whose name contains "Documentaire"
        // when one exists; the title regex is only used when none does.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val docHint = vodCategories.firstOrNull {
                    it.categoryName.contains("Documentaire", ignoreCase = true)
                }
                // Movies whose added value is missing or not a number rank as 0 and lose to any
                // dated movie.
                val latestFhd =
                    Newest<Movie>(15) { it.added?.toLongOrNull() ?: 0L }
                val latestDoc =
                    Newest<Movie>(15) { it.added?.toLongOrNull() ?: 0L }
                // A single catalogue scan feeds both aggregators, so the full VOD list is never
                // kept in memory here; movies without a name are skipped.
                repository?.scanVodStreams(username, password) { movie ->
                    val t = movie.name ?: return@scanVodStreams
                    if (t.contains("FHD", ignoreCase = true)) {
                        latestFhd.offer(movie)
                    }
                    if (docHint == null && DOCUMENTARY_TITLE.containsMatchIn(t)) {
                        latestDoc.offer(movie)
                    }
                }
                val fhdPicks = latestFhd.toList()
                // With a documentary category, its list is fetched in full, sorted by added
                // (newest first) and cut to 15.
                val docPicks = if (docHint != null) {
                    (repository?.getVodStreams(username, password, docHint.categoryId) ?: emptyList())
                        .sortedByDescending { it.added?.toLongOrNull() ?: 0L }
                        .take(15)
                } else {
                    latestDoc.toList()
                }
                val epgSlots = mutableListOf<Pair<LiveStream, EpgProgram?>>()
                // Only the first category of the live list is used: up to 8 of its streams, each
                // with one short-EPG request, made one after another.
                if (categories.isNotEmpty()) {
                    val streams = (repository?.getStreams(username, password, categories[0].categoryId) ?: emptyList())
                        .take(8)
                    streams.forEach { stream ->
                        val epgResponse = repository?.getShortEpg(username, password, stream.streamId)
                        val next = epgResponse?.epgListings?.firstOrNull()
                        epgSlots.add(stream to next)
                    }
                }
                withContext(Dispatchers.Main) {
                    applyHomeData(fhdPicks, docPicks, epgSlots)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            } catch (_: OutOfMemoryError) {
                releaseCatalogueMemory()
            }
        }
    }


    /**
     * Does nothing without a repository or an active playlist. A new call cancels the previous
     * job, so only the most recent usage map is applied.
     */
    fun loadTopChannels(
        usage: Map<String, Int>,
        allowedCategoryIds: Set<String>,
        limit: Int = HOME_TOP_CHANNELS
    ) {
        val repo = repository ?: return
        val playlistId = currentPlaylistId.value
        if (playlistId == null) {
            return
        }
        topChannelsJob?.cancel()
        topChannelsJob = viewModelScope.launch(Dispatchers.IO) {
            // Most used channels first
            loadMostUsedChannels(playlistId, usage, limit, this@MainViewModel, repo, allowedCategoryIds)
        }
    }

    /**
     * Replaces the live categories with a fresh server list; a null repository gives an empty
     * list, and a failure sets the error text.
     */
    fun fetchCategories() { viewModelScope.launch(Dispatchers.IO) { try { val cats = repository?.getCategories(username, password) ?: emptyList(); withContext(Dispatchers.Main) { categories = cats } } catch (e: Exception) { withContext(Dispatchers.Main) { error = e.message } } } }

    /**
     * The playlist id, repository and credentials are captured before launching, so the coroutine
     * works with the session of this call even if a new login follows. The list and EPG map are
     * cleared at once, so the previous category never stays visible while the new one loads.
     */
    fun fetchStreams(categoryId: String) {
        val playlistId = currentPlaylistId.value
        val repo = repository
        val user = username
        val pass = password
        selectedLiveCategoryId = categoryId
        isLoading = true
        streams = emptyList()
        currentEpgMap = emptyMap()
        liveStreamsLoadJob?.cancel()
        liveStreamsLoadJob = viewModelScope.launch(Dispatchers.IO) {
            FetchStreamsCoroutine(categoryId, this@MainViewModel, playlistId, repo, user, pass).run()
        }
    }

    /**
     * Returns "" for null and the original text, untrimmed, when it is blank. Text containing
     * characters outside the Base64 alphabet (spaces, for example) is returned unchanged without
     * any decoding attempt.
     */
    fun decodeEpgText(text: String?): String {
        if (text == null) return ""
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return text

        // Heuristic: if it looks like Base64 and decodes to text containing letters and no control characters, treat as Base64
        val base64Regex = Regex("^[A-Za-z0-9+/_-]+={0,2}$")
        if (base64Regex.matches(trimmed)) {
            try {
                // Add padding if necessary
                var padded = trimmed
                // Padding is added so the length becomes a multiple of 4: a 10-character input has
                // remainder 2 and receives two '='.
                val rem = padded.length % 4
                if (rem != 0) {
                    padded = padded.padEnd(padded.length + (4 - rem), '=')
                }

                // A '-' or '_' anywhere means the URL-safe alphabet; otherwise the standard one.
                val usesUrlSafe = padded.contains('-') || padded.contains('_')
                val flags = if (usesUrlSafe) Base64.URL_SAFE else Base64.DEFAULT
                val decodedBytes = Base64.decode(padded, flags)

                val decoded = String(decodedBytes, Charsets.UTF_8)
                // Only accept decoded if the decoded text contains letters and no control characters (indicative of EPG text)
                val containsLetters = decoded.any { it.isLetter() }
                // Characters below 32 other than newline, carriage return and tab count as binary;
                // any of them, or a result with no letter, keeps the original text.
                val looksBinary = decoded.any { it.toInt() < 32 && it != '\n' && it != '\r' && it != '\t' }
                if (containsLetters && !looksBinary) return decoded
            } catch (e: Exception) {
                // ignore
            }
        }

        return text
    }

    /**
     * Same pattern as fetchSeries: serve a cached category, otherwise load "-1" favourites from
     * the database, "-2" recent movies from a catalogue scan, or one category from the server.
     */
    fun fetchVodStreams(categoryId: String) {
        selectedVodCategoryId = categoryId
        val playlistId = currentPlaylistId.value
        vodStreamsLoadJob?.cancel()
        vodStreamsLoadJob = viewModelScope.launch(Dispatchers.IO) {
            isLoading = true
            try {
                // Serve categories that were already loaded from the cache.
                if (categoryId != "-1") {
                    vodStreamsCache[categoryId]?.let { cached ->
                        withContext(Dispatchers.Main) {
                            FetchVodStreamsCachedUpdate(this@MainViewModel, playlistId, categoryId, cached).run()
                        }
                        return@launch
                    }
                }

                val vodList = when (categoryId) {
                    "-1" -> {
                        // Without an active playlist the favourites list is empty; favourites in
                        // parental-restricted categories are left out.
                        val favorites = playlistId?.let {
                            playlistDao?.getFavoriteMedia(it, "movie")?.first()
                        }.orEmpty()
                        favorites
                            .filter { !parentalVodCategoryIds.restricts(it.categoryId) }
                            .map {
                                // Rebuilds a Movie from the stored favourite's title, id, image,
                                // rating, category and extension; the remaining fields are null.
                                Movie(
                                    null,
                                    it.title,
                                    "movie",
                                    it.contentId,
                                    it.imageUrl,
                                    it.rating,
                                    null,
                                    null,
                                    it.categoryId,
                                    it.containerExtension,
                                    null,
                                    null
                                )
                            }
                    }
                    "-2" -> {
                        // Keep the 20 movies with the highest `added`
                        // timestamps seen during the catalogue-wide scan.
                        val latest = Newest<Movie>(RECENT_LIMIT) { movie ->
                            movie.added?.toLongOrNull() ?: 0L
                        }
                        // The whole catalogue is streamed through the aggregator, which keeps only
                        // the top entries by added.
                        repository?.scanVodStreams(username, password) { movie ->
                            latest.offer(movie)
                        }
                        latest.toList()
                    }
                    else -> repository?.getVodStreams(username, password, categoryId).orEmpty()
                }
                if (categoryId != "-1") {
                    vodStreamsCache[categoryId] = vodList
                }
                withContext(Dispatchers.Main) {
                    FetchVodStreamsResultUpdate(this@MainViewModel, playlistId, categoryId, vodList).run()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { FetchVodStreamsErrorUpdate(this@MainViewModel, e).run() }
            } catch (e: OutOfMemoryError) {
                releaseCatalogueMemory()
                withContext(Dispatchers.Main) { FetchVodStreamsMemoryError(this@MainViewModel).run() }
            } finally {
                withContext(Dispatchers.Main) { FetchVodStreamsLoadingDone(this@MainViewModel).run() }
            }
        }
    }



    /**
     * Same flow as fetchVodStreams, except results are written through _seriesScreenState and only
     * when the playlist and the selected category are still the ones this call was made for.
     */
    fun fetchSeries(categoryId: String) {
        selectedSeriesCategoryId = categoryId
        val pid = currentPlaylistId.value
        seriesLoadJob?.cancel()
        seriesLoadJob = viewModelScope.launch(Dispatchers.IO) {
            setLoading(true)
            try {
                // Serve straight from the in-memory cache when the category was already loaded.
                if (categoryId != "-1") {
                    seriesCache[categoryId]?.let { cached ->
                        withContext(Dispatchers.Main) {
                            if (currentPlaylistId.value == pid && selectedSeriesCategoryId == categoryId) {
                                _seriesScreenState.value = _seriesScreenState.value.copy(
                                    currentSeries = cached,
                                    isLoading = false
                                )
                            }
                        }
                        return@launch
                    }
                }
                // "-1" and "-2" are pseudo-categories; every other id is sent to the server.
                val list: List<Series> = when (categoryId) {
                    // Favourites of the current playlist, without parental-restricted categories.
                    "-1" -> {
                        // pid is the playlist captured at call time, not the one active when this
                        // line runs.
                        val favs = pid?.let { playlistDao?.getFavoriteMedia(it, "series")?.first() }
                        (favs ?: emptyList())
                            .filterNot { parentalSeriesCategoryIds.restricts(it.categoryId) }
                            .map {
                                Series(
                                    seriesId = it.contentId,
                                    name = it.title,
                                    categoryId = it.categoryId,
                                    coverUrl = it.imageUrl,
                                    rating = it.rating
                                )
                            }
                    }
                    // The 20 most recently modified series of the whole catalogue.
                    "-2" -> {
                        // Series whose lastModified is missing or not a number rank as 0.
                        val agg = Newest<Series>(RECENT_LIMIT) { it.lastModified?.toLongOrNull() ?: 0L }
                        repository?.scanSeries(username, password) { agg.offer(it) }
                        agg.toList()
                    }
                    else -> repository?.getSeries(username, password, categoryId) ?: emptyList()
                }
                if (categoryId != "-1") seriesCache[categoryId] = list
                withContext(Dispatchers.Main) {
                    if (currentPlaylistId.value == pid && selectedSeriesCategoryId == categoryId) {
                        _seriesScreenState.value = _seriesScreenState.value.copy(
                            currentSeries = list,
                            isLoading = false
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancelled by a newer request; let the cancellation propagate.
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _seriesScreenState.value = _seriesScreenState.value.copy(
                        isLoading = false,
                        error = e.message ?: "Erreur de chargement"
                    )
                }
            } catch (e: OutOfMemoryError) {
                releaseCatalogueMemory()
                withContext(Dispatchers.Main) {
                    _seriesScreenState.value = _seriesScreenState.value.copy(
                        isLoading = false,
                        error = "Mémoire insuffisante pour cette catégorie. Essayez une catégorie plus petite."
                    )
                }
            } finally {
                withContext(Dispatchers.Main) {
                    setLoading(false)
                }
            }
        }
    }


    /**
     * seriesInfo is cleared before the request so the details of the previously opened series are
     * not shown in the meantime.
     */
    fun fetchSeriesDetail(series: Series) {
        seriesInfo = null
        setSelectedSeries(series)
        viewModelScope.launch(Dispatchers.IO) {
            setLoading(true)
            try {
                val info = repository?.getSeriesInfo(username, password, series.seriesId)
                withContext(Dispatchers.Main) { applySeriesInfo(info) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportSeriesDetailError(e) }
            } catch (e: OutOfMemoryError) {
                releaseCatalogueMemory()
                withContext(Dispatchers.Main) { reportSeriesDetailTooLarge() }
            } finally {
                withContext(Dispatchers.Main) { SeriesDetailLoadingStop(this@MainViewModel)() }
            }
        }
    }

    /**
     * The previous movie's info is cleared first for the same reason; a null repository results in
     * applyMovieInfo(null).
     */
    fun fetchMovieDetail(movie: Movie) {
        setMovieInfo(null)
        setSelectedMovie(movie)
        viewModelScope.launch(Dispatchers.IO) {
            setLoading(true)
            try {
                val info = repository?.getVodInfo(username, password, movie.streamId)
                withContext(Dispatchers.Main) { applyMovieInfo(info) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportMovieDetailError(e) }
            } catch (e: OutOfMemoryError) {
                releaseCatalogueMemory()
                withContext(Dispatchers.Main) { reportMovieTooLarge() }
            } finally {
                withContext(Dispatchers.Main) { finishMovieLoading() }
            }
        }
    }

    fun fetchEpg(
        streamId: Int,
        epgChannelId: String? = null,
        resilientSources: Boolean = false,
    ) {
        // The stream id is recorded even when no playlist is active and nothing else is loaded.
        currentStreamId = streamId
        // Nothing is loaded until a playlist is selected.
        val pid = currentPlaylistId.value ?: return
        // The private overload does the loading; resilientSources decides, through loadEpgSource,
        // whether a failing source ends the load or just contributes nothing.
        fetchEpg(epgChannelId, pid, resilientSources, streamId)
    }

    /**
     * Returns "" when no stream is current or no repository is set, rather than null.
     */
    fun getCatchupUrl(duration: Int, startTimestamp: String): String {
        val id = currentStreamId ?: return ""
        return repository?.getCatchupUrl(username, password, id, duration, startTimestamp) ?: ""
    }

    // ── Cross-catalogue search index ──────────────────────────────────────


    fun onSearchQueryChange(query: String) {
        // Each keystroke cancels the pending search. Queries shorter than two characters clear all
        // results at once without any delay.
        searchQuery = query
        searchJob?.cancel()
        if (query.length < 2) {
            setSearchResultsChannels(emptyList())
            setSearchResultsMovies(emptyList())
            setSearchResultsSeries(emptyList())
            setSearchIndexing(false)
            return
        }
        searchJob = viewModelScope.launch {
            // If "fr" and "fra" are typed within 300 ms, the first job is cancelled during this
            // delay and only "fra" is searched.
            delay(300) // debounce — attendre la fin de la frappe
            try {
                // Construire l'index à la première recherche si pas encore fait
                if (searchIndex == null) {
                    setSearchIndexing(true)
                    searchIndex = withContext(Dispatchers.IO) { buildSearchIndex(this@MainViewModel) }
                }
                // The matches are case-insensitive substring tests, capped at 50 per kind.
                val idx = searchIndex!!
                val channels = idx.channels
                    .filter { it.name.contains(query, ignoreCase = true) }.take(50)
                val movies = idx.movies
                    .filter { it.name?.contains(query, ignoreCase = true) == true }.take(50)
                val series = idx.series
                    .filter { it.name?.contains(query, ignoreCase = true) == true }.take(50)
                // Results are published only if the query has not changed meanwhile; a slower
                // stale search cannot overwrite newer results.
                if (searchQuery == query) {
                    setSearchResultsChannels(channels)
                    setSearchResultsMovies(movies)
                    setSearchResultsSeries(series)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: OutOfMemoryError) {
                releaseCatalogueMemory()
                if (searchQuery == query) {
                    setError(CATALOGUE_TOO_LARGE)
                }
            } catch (_: Exception) {
                if (searchQuery == query) {
                    setError("Impossible de préparer la recherche")
                }
            } finally {
                if (searchQuery == query) {
                    setSearchIndexing(false)
                }
            }
        }
    }

    // ── Catch-up TV ───────────────────────────────────────────────────────

    fun getCatchupUrl(stream: LiveStream, program: EpgProgram): String? {
        // Null when the duration or start cannot be derived, when there is no repository, or when
        // the server URL is null or blank.
        val duration = catchupDurationMinutes(program) ?: return null
        val start = catchupStartTimestamp(program, catchupTimeZone) ?: return null
        val repo = repository ?: return null
        val url = repo.getCatchupUrl(
            username, password,
            stream.streamId, duration, start
        )
        return url?.takeIf { it.isNotBlank() }
    }

    /**
     * Non-resilient loads let exceptions propagate; resilient loads turn any failure except
     * cancellation into an empty list.
     */
    internal suspend fun <T> loadEpgSource(
        resilient: Boolean,
        block: suspend () -> List<T>
    ): List<T> {
        if (!resilient) return block()
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Ids beginning with "-" are the pseudo-categories (favourites "-1", recent "-2") and are not
     * recorded.
     */
    fun recordLiveCategoryUsage(categoryId: String) {
        if (categoryId.startsWith("-")) return
        val playlistId = currentPlaylistId.value
        viewModelScope.launch {
            appSettings?.recordLiveCategoryUsage(categoryId, playlistId)
        }
    }

    /**
     * Runs only while the list is empty; clearActiveSession empties it, so each new session scans
     * once. Streams with tvArchive above 0 are kept, duplicates by id removed, and the result
     * sorted by name.
     */
    fun fetchCatchupStreams() {
        if (catchupStreams.isNotEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val archived = mutableListOf<LiveStream>()
            try {
                repository?.scanLiveStreams(username, password) { stream ->
                    if ((stream.tvArchive ?: 0) > 0) archived += stream
                }
                val result = archived
                    .distinctBy { it.streamId }
                    .sortedBy { it.name }
                withContext(Dispatchers.Main) {
                    CatchupStreamsApply(this@MainViewModel, result).run()
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    CatchupStreamsError(this@MainViewModel).run()
                }
            }
        }
    }

    /**
     * Switching to another channel resets the programme, the day and the EPG; selecting the same
     * channel again keeps them and only reloads its EPG.
     */
    fun selectCatchupStream(stream: LiveStream) {
        if (selectedCatchupStream?.streamId != stream.streamId) {
            selectedCatchupProgramStart = null
            selectedCatchupDay = TV_CATCHUP_TODAY_INDEX
            epgPrograms = emptyList()
        }
        selectedCatchupStream = stream
        selectedChannelIcon = stream.streamIcon
        selectedChannelName = stream.name

        fetchEpg(stream.streamId, stream.epgChannelId, resilientSources = true)
    }

    /**
     * Selects a finished program and the day whose EPG supplied it.
     */
    fun selectCatchupProgram(program: EpgProgram, day: Int) {
        // The day is stored together with the programme because the programme's EPG came from that
        // day.
        selectedCatchupProgramStart = program.startTimestamp
        selectedCatchupDay = day
    }

    /** Returns to the guide, clearing the selected channel, program, day and EPG. */
    fun openCatchupGuide() {
        // Clears everything selectCatchupStream sets and restores the default day.
        selectedCatchupStream = null
        selectedCatchupProgramStart = null
        selectedCatchupDay = TV_CATCHUP_TODAY_INDEX
        selectedChannelIcon = null
        selectedChannelName = null
        epgPrograms = emptyList()
    }

    /**
     * Runs on the IO dispatcher and returns the id of the saved playlist, or null.
     */
    internal suspend fun savePlaylist(name: String, host: String, username: String, password: String, expirationMillis: Long? = null, makeActive: Boolean = true, managedPlaylistId: String? = null): Int? {
        return withContext(Dispatchers.IO) {
            PlaylistPersistenceImpl.saveOrUpdatePlaylist(this@MainViewModel, managedPlaylistId, host, username, password, name, expirationMillis, makeActive)
        }
    }

    /** Converts an expiry given in seconds to milliseconds; blank, invalid or non-positive values give null. */
    private fun String?.toXtreamExpiryMillis(): Long? {
        // " 3600 " gives 3,600,000 ms; "0", "-5", "abc" and null give null.
        val seconds = this?.trim()?.toLongOrNull()?.takeIf { it > 0 } ?: return null
        return seconds * 1_000L
    }

    /**
     * The database records go first; the session is only cleared when the deleted playlist is the
     * active one.
     */
    fun deletePlaylist(playlist: Playlist) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                PlaylistPersistenceImpl.deletePlaylistRecords(this@MainViewModel, playlist)
            }
            if (currentPlaylistId.value == playlist.id) {
                appSettings?.clearLastPlaylistId()
                clearActiveSession()
            }
        }
    }

    /**
     * The new provider is stored, and the repository is rebuilt with it only when a host is set.
     * The caches and lists already loaded are kept.
     */
    fun updateDns(provider: String) {
        viewModelScope.launch {
            appSettings?.setDnsProvider(provider)
            if (host.isNotEmpty()) {
                repository = XtreamRepository(host, provider, appContext)
            }
        }
    }


    /**
     * Moves one category by direction steps within its type. For [A, B, C], moving C by -1 gives
     * [A, C, B]; moves past either end, unknown types and unknown ids do nothing.
     */
    fun moveCategory(categoryId: String, type: String, direction: Int) {
        val playlistId = currentPlaylistId.value ?: return
        
        viewModelScope.launch(Dispatchers.IO) {
            categoryOrderMutex.withLock {
                // Re-checked under the lock: if the playlist changed while waiting, the move is
                // dropped.
                if (currentPlaylistId.value != playlistId) return@withLock

                val currentList = when (type) {
                    "live" -> categories
                    "vod" -> vodCategories
                    "series" -> seriesCategories
                    else -> return@withLock
                }
                val index = currentList.indexOfFirst { it.categoryId == categoryId }
                if (index == -1) return@withLock
                
                val targetIndex = index + direction
                if (targetIndex < 0 || targetIndex >= currentList.size) return@withLock
                
                // Process list and update orders
                val newList = currentList.toMutableList()
                val item = newList.removeAt(index)
                newList.add(targetIndex, item)
                
                // Every category in the list is rewritten with order 0..n-1, not just the two
                // that swapped places, so the stored order stays gapless.
                val entities = newList.mapIndexed { i, cat ->
                    CategoryEntity(
                        categoryId = cat.categoryId,
                        playlistId = playlistId,
                        type = type,
                        categoryName = cat.categoryName,
                        parentId = cat.parentId,
                        order = i
                    )
                }
                playlistDao?.insertCategories(entities)
                
                withContext(Dispatchers.Main) {
                    PlaylistPersistenceImpl.applyCategoryOrder(this@MainViewModel, playlistId, type, newList)
                }
            }
        }
    }

    fun setLiveStreamFormat(format: String) {
        viewModelScope.launch {
            appSettings?.setLiveStreamFormat(format)
        }
    }

    fun setPlayerEngine(engine: String) {
        viewModelScope.launch {
            appSettings?.setPlayerEngine(engine)
        }
    }


    fun liveUrlFor(streamId: Int, directSource: String? = null): String {
        // Se il relay e configurato, instrada ogni canale attraverso di lui.
        liveStreamProxyBaseUrl?.let { proxy ->
            return "${proxy.trimEnd('/')}/$streamId.ts"
        }
        val format = liveStreamFormat.value
        if (format != "hls" && !directSource.isNullOrBlank()) return directSource
        val ext = if (format == "hls") "m3u8" else "ts"
        return "$host/live/$username/$password/$streamId.$ext"
    }

    /**
     * Turning the check off hides the notice at once, before the setting is stored.
     */
    fun setCheckUpdates(enabled: Boolean) {
        // Disattivare il controllo nasconde anche l'avviso di aggiornamento
        // già mostrato.
        if (!enabled) setUpdateAvailable(null)

        viewModelScope.launch { appSettings?.setCheckUpdates(enabled) }
    }

    fun setPreferredSubtitleLang(lang: String) {
        viewModelScope.launch { appSettings?.setPreferredSubtitleLang(lang) }
    }

    /**
     * Sincronizza in background le playlist gestite del cliente; in caso
     * di errore chiama [onFailure] con il messaggio.
     */
    fun syncManagedPlaylists(
        activationManager: ActivationManager,
        pin: String? = null,
        onFailure: (String) -> Unit = {},
    ) {
        // The member and the top-level function share a name; the call with four arguments, the
        // last being this ViewModel, goes to the top-level function.
        viewModelScope.launch {
            syncManagedPlaylists(activationManager, pin, onFailure, this@MainViewModel)
        }
    }

    /**
     * Rimuove tutte le playlist gestite del cliente e i preferiti orfani.
     * Se la playlist attiva era gestita, azzera anche l'ultima playlist e
     * la sessione attiva. Va su IO.
     */
    suspend fun discardManagedPlaylists() {
        // A running auto-login is cancelled and awaited first, so it cannot log into a managed
        // playlist while it is being deleted.
        autoLoginJob?.cancelAndJoin()
        val removed = withContext(Dispatchers.IO) {
            val current = appSettings?.lastPlaylistId?.firstOrNull()
            // Whether the active playlist is managed must be read before the deletes below remove
            // its row.
            val wasManaged = current?.let { playlistDao?.getPlaylistById(it)?.managedPlaylistId } != null
            playlistDao?.getManagedPlaylistIds()?.forEach { id ->
                playlistDao?.deletePlaylistByManagedId(id)
            }
            playlistDao?.deleteOrphanFavorites()
            wasManaged
        }
        setManagedLockedPlaylistCount(0)
        if (removed) {
            appSettings?.clearLastPlaylistId()
            clearActiveSession()
        }
    }

    // Salva la preferenza auto-login.
    fun setAutoLogin(enabled: Boolean) {
        // Stored only; the value takes effect the next time the ViewModel is created.
        viewModelScope.launch {
            appSettings?.setAutoLogin(enabled)
        }
    }

    fun setNetworkBuffer(level: String) {
        viewModelScope.launch { appSettings?.setNetworkBuffer(level) }
    }

    fun setShowHomeBanner(enabled: Boolean) {
        viewModelScope.launch { appSettings?.setShowHomeBanner(enabled) }
    }


    fun setShowContinueWatching(enabled: Boolean) {
        viewModelScope.launch { appSettings?.setShowContinueWatching(enabled) }
    }

    fun setShowTopDocumentaries(enabled: Boolean) {
        viewModelScope.launch { appSettings?.setShowTopDocumentaries(enabled) }
    }

    fun setParentalControl(enabled: Boolean) {
        viewModelScope.launch { appSettings?.setParentalControl(enabled) }
    }

    fun setParentalPin(pin: String) {
        viewModelScope.launch { appSettings?.setParentalPin(pin) }
    }

    fun setLiveOverlayTextScale(scale: Float) {
        viewModelScope.launch { appSettings?.setLiveOverlayTextScale(scale) }
    }

    /**
     * Writes the defaults one by one. The parental PIN, the live stream format and the player
     * engine are left unchanged.
     */
    fun resetSettings() {
        viewModelScope.launch {
            appSettings?.setDnsProvider("System")
            appSettings?.setCheckUpdates(true)
            appSettings?.setAutoLogin(true)
            appSettings?.setNetworkBuffer("medium")
            appSettings?.setPreferredSubtitleLang("fra")
            appSettings?.setShowHomeBanner(true)
            appSettings?.setShowContinueWatching(true)
            appSettings?.setShowTopDocumentaries(true)
            appSettings?.setShowRecentMovies(false)
            appSettings?.setParentalControl(false)
            appSettings?.setLiveOverlayTextScale(1.0f)
            // Rebuild the repository so it picks up the reset DNS provider
            if (host.isNotEmpty()) {
                repository = XtreamRepository(host, "System", appContext)
            }
        }
    }

    /**
     * Clears the live, catch-up and episode markers. prepareLivePlayback and
     * prepareEpisodePlayback call this first and then set their own markers, so the order matters.
     */
    fun preparePlayback(title: String, imageUrl: String?, startPositionMs: Long = 0L) {
        playingLiveStreamId = null
        activeCatchupStream = null
        activeCatchupProgram = null
        playbackTitle = title
        playbackImageUrl = imageUrl
        playbackStartPositionMs = startPositionMs
        playbackSeriesId = null; playbackSeasonNumber = null; playbackEpisodeNumber = null
    }

    /**
     * The series id comes from selectedSeries, so it is null when no series is selected.
     */
    fun prepareEpisodePlayback(episode: Episode, startPositionMs: Long = 0L) {
        preparePlayback(
            title = episode.title ?: "Épisode",
            imageUrl = episode.info?.movieImage,
            startPositionMs = startPositionMs
        )
        playbackSeriesId = selectedSeries?.seriesId
        playbackSeasonNumber = episode.season
        playbackEpisodeNumber = episode.episodeNum
    }

    /**
     * The selected live category is preferred over the stream's own category as the one remembered
     * for recall.
     */
    fun prepareLivePlayback(stream: LiveStream) {
        prepareLivePlayback(
            streamId = stream.streamId,
            title = stream.name,
            imageUrl = stream.streamIcon,
            directSource = stream.directSource,
            categoryId = selectedLiveCategoryId ?: stream.categoryId
        )
    }

    /**
     * Names in recall order, most recent first; empty when the history belongs to another
     * playlist.
     */
    fun getRecallChannelNames(): List<String> =
        if (recallPlaylistId == currentPlaylistId.value) recallHistory.map { it.title } else emptyList()

    /**
     * Returns null when the history belongs to another playlist, the index is out of range or no
     * URL can be built.
     */
    fun recallLiveChannel(index: Int): String? {
        if (recallPlaylistId != currentPlaylistId.value) return null
        val recallChannel = recallHistory.getOrNull(index) ?: return null
        val url = liveUrlFor(recallChannel.streamId, recallChannel.directSource).takeIf { it.isNotBlank() } ?: return null
        prepareLivePlayback(
            streamId = recallChannel.streamId,
            title = recallChannel.title,
            imageUrl = recallChannel.imageUrl,
            directSource = recallChannel.directSource,
            categoryId = recallChannel.categoryId
        )
        // Load the channel's category when the recalled stream is not in the current list
        if (streams.none { it.streamId == recallChannel.streamId }) {
            recallChannel.categoryId?.let { fetchStreams(it) }
        }
        return url
    }

    /**
     * At most six channels, the most recently played first, each stream id appearing once.
     */
    private var recallHistory by mutableStateOf<List<RecallChannel>>(emptyList())

    /**
     * Started Eagerly so that toggleCurrentLiveFavorite reads an up-to-date list through .value.
     */
    val favorites: StateFlow<List<FavoriteChannel>> = currentPlaylistId.flatMapLatest { playlistId ->
        playlistId?.let { playlistDao?.getFavorites(it) } ?: flowOf(emptyList())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Records the channel in the recall history, in the usage statistics and as the selected
     * stream, then prepares playback for it.
     */
    fun prepareLivePlayback(
        streamId: Int,
        title: String,
        imageUrl: String?,
        directSource: String? = null,
        categoryId: String? = null,
    ) {
        // Recall history belongs to one playlist; start over when the playlist changes.
        if (recallPlaylistId != currentPlaylistId.value) {
            recallPlaylistId = currentPlaylistId.value
            recallHistory = emptyList()
        }

        val entry = RecallChannel(
            streamId = streamId,
            title = title,
            imageUrl = imageUrl,
            directSource = directSource,
            categoryId = categoryId,
        )
        // Moves the channel to the front without duplicating it: with history [A, B, C], playing B
        // gives [B, A, C], and a new channel D gives [D, A, B, C].
        val nextHistory = listOf(entry) + recallHistory.filterNot {
            it.streamId == streamId
        }
        recallHistory = nextHistory.take(6)
        // Usage is recorded only when a playlist is active.
        currentPlaylistId.value?.let { playlistId ->
            viewModelScope.launch {
                appSettings?.recordChannelUsage(playlistId, streamId)
            }
        }
        selectedLiveStreamId = streamId
        preparePlayback(title, imageUrl)
        // Set after preparePlayback, which sets it to null.
        playingLiveStreamId = streamId
    }

    /**
     * Returns whether the playing channel was a favourite before the toggle, or null when no live
     * channel is playing. The stream comes from the current list, then the favourite cache, then a
     * minimal object built from the playback title and image.
     */
    fun toggleCurrentLiveFavorite(): Boolean? {
        val streamId = playingLiveStreamId ?: return null
        val wasFavorite = favorites.value.any { it.streamId == streamId }
        val liveStream =
            streams.firstOrNull { it.streamId == streamId }
                ?: favoriteLiveCache[streamId]
                ?: LiveStream(
                    0,
                    playbackTitle,
                    "live",
                    streamId,
                    playbackImageUrl,
                    null,
                    null,
                    null,
                    null,
                    0,
                    null,
                    0,
                )
        toggleFavorite(liveStream)
        return wasFavorite
    }

    /**
     * Returns null, leaving the playback state unchanged, when the duration, start, repository or
     * URL is missing; the state is only written once the URL is known.
     */
    fun startCatchupPlayback(stream: LiveStream, program: EpgProgram): CatchupPlayback? {
        val durationMinutes = catchupDurationMinutes(program) ?: return null
        val startTimestamp = catchupStartTimestamp(program, catchupTimeZone) ?: return null
        val repository = repository ?: return null
        val url =
            repository.getCatchupUrl(
                username,
                password,
                stream.streamId,
                durationMinutes,
                startTimestamp,
            ) ?: return null
        if (url.isBlank()) return null

        // Builds "Channel · Programme", or just the channel name when the decoded programme title
        // is blank.
        val title = buildString {
            append(stream.name)
            decodeEpgText(program.title).takeIf(String::isNotBlank)?.let {
                append(" · ")
                append(it)
            }
        }
        activeCatchupStream = stream
        activeCatchupProgram = program
        currentStreamId = stream.streamId
        playbackTitle = title
        playbackImageUrl = stream.streamIcon
        playbackStartPositionMs = 0L

        return CatchupPlayback(
            stream = stream,
            program = program,
            url = url,
            title = title,
            imageUrl = stream.streamIcon,
        )
    }

    /**
     * Needs an active catch-up playback and takes the programme after it in the loaded EPG;
     * returns null when there is none or it is not archived yet, judged against the current time
     * in epoch seconds.
     */
    fun advanceCatchupPlayback(): CatchupPlayback? {
        val stream = activeCatchupStream ?: return null
        val currentProgram = activeCatchupProgram ?: return null
        val nextProgram = nextCatchupProgram(epgPrograms, currentProgram) ?: return null
        if (!isCatchupProgramArchived(nextProgram, System.currentTimeMillis() / 1000L)) return null
        return startCatchupPlayback(stream, nextProgram)
    }

    /**
     * Nothing is saved when the position or the duration is not positive; a blank title is
     * replaced by "Contenu en cours".
     */
    fun saveWatchProgress(
        url: String,
        positionMs: Long,
        durationMs: Long,
        contentTitle: String = playbackTitle,
        contentImage: String? = playbackImageUrl,
    ) {
        if (positionMs <= 0L || durationMs <= 0L) return
        val title = contentTitle.ifBlank { "Contenu en cours" }
        viewModelScope.launch {
            // The call is fully qualified because, inside the class, the plain name would resolve
            // to this member function.
            app.zaldebex.player.ui.saveWatchProgress(
                model = this@MainViewModel,
                url = url,
                title = title,
                positionMs = positionMs,
                durationMs = durationMs,
                image = contentImage,
            )
        }
    }

    /**
     * Toggles the favourite row on IO, then reloads the favourites without parental-restricted
     * categories and applies them on the main thread. The stream is cached only when it has an EPG
     * id or an icon, and putIfAbsent keeps an entry already present.
     */
    fun toggleFavorite(stream: LiveStream) {
        val playlistId = currentPlaylistId.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            playlistDao?.toggleChannelFavorite(
                FavoriteChannel(
                    streamId = stream.streamId,
                    playlistId = playlistId,
                    name = stream.name,
                    icon = stream.streamIcon,
                    categoryId = stream.categoryId,
                ),
            )
            if (stream.epgChannelId != null || stream.streamIcon != null) {
                favoriteLiveCache.putIfAbsent(stream.streamId, stream)
            }
            val nextFavorites = playlistDao?.getFavorites(playlistId)?.first().orEmpty()
                .filterNot { parentalLiveCategoryIds.restricts(it.categoryId) }
            withContext(Dispatchers.Main) {
                toggleFavoriteUpdate(this@MainViewModel, playlistId, nextFavorites, stream)
            }
        }
    }

    /**
     * A blank or missing title is stored as "Film"; the VOD list is then refreshed if it is the
     * one showing.
     */
    fun toggleFavorite(movie: Movie) {
        val playlistId = currentPlaylistId.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            playlistDao?.toggleMediaFavorite(
                FavoriteMedia(
                    contentId = movie.streamId,
                    playlistId = playlistId,
                    mediaType = "movie",
                    title = movie.name?.trim().orEmpty().ifBlank { "Film" },
                    imageUrl = movie.streamIcon,
                    rating = movie.rating,
                    categoryId = movie.categoryId,
                    containerExtension = movie.containerExtension,
                ),
            )
            withContext(Dispatchers.Main) {
                refreshVodIfSelected(playlistId)
            }
        }
    }

    /**
     * Same as the movie form, with "Série" as the fallback title and refreshSeriesIfSelected
     * afterwards.
     */
    fun toggleFavorite(series: Series) {
        val playlistId = currentPlaylistId.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            playlistDao?.toggleMediaFavorite(
                FavoriteMedia(
                    contentId = series.seriesId,
                    playlistId = playlistId,
                    mediaType = "series",
                    title = series.name?.trim().orEmpty().ifBlank { "Série" },
                    imageUrl = series.cover,
                    rating = series.rating,
                    categoryId = series.categoryId,
                    containerExtension = null,
                ),
            )
            withContext(Dispatchers.Main) {
                refreshSeriesIfSelected(playlistId)
            }
        }
    }

    /**
     * Hidden state is read from hiddenCategories.value, which is the latest list the flow
     * delivered; the category is hidden if absent and shown again if present.
     */
    fun toggleCategoryVisibility(categoryId: String, type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val playlistId = currentPlaylistId.value ?: return@launch
            val isHidden = hiddenCategories.value.any { it.categoryId == categoryId }
            if (isHidden) {
                playlistDao?.deleteHiddenCategory(categoryId, playlistId)
            } else {
                playlistDao?.insertHiddenCategory(HiddenCategory(categoryId, playlistId, type))
            }
        }
    }

    /**
     * Removes every hidden entry of this type for the active playlist.
     */
    fun showAllCategories(type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val playlistId = currentPlaylistId.value ?: return@launch
            playlistDao?.deleteAllHiddenByType(playlistId, type)
        }
    }

    /**
     * Hides every category of the list currently shown for that type; an unknown type or an empty
     * list writes nothing.
     */
    fun hideAllCategories(type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val playlistId = currentPlaylistId.value ?: return@launch
            val cats = when (type) {
                "live" -> categories
                "vod" -> vodCategories
                "series" -> seriesCategories
                else -> emptyList()
            }
            if (cats.isNotEmpty()) {
                val entries = cats.map { HiddenCategory(it.categoryId, playlistId, type) }
                playlistDao?.insertHiddenCategories(entries)
            }
        }
    }

    /**
     * Keeps only the `limit` items with the highest rank, in O(n log limit) time and
     * O(limit) memory.
     */
    internal class Newest<T>(private val limit: Int, private val rank: (T) -> Long) {
        // Min-heap on rank: the head is the smallest kept rank, evicted when full.
        private val heap = java.util.PriorityQueue<Pair<Long, T>>(limit + 1, compareBy { it.first })
        /**
         * Once full, an item is dropped unless its rank beats the smallest kept one, so ties keep
         * the earlier item. With limit 3 and ranks 5, 1, 7, 3 the heap ends as {3, 5, 7}.
         */
        fun offer(item: T) {
            val r = rank(item)
            if (heap.size >= limit && r <= heap.peek()!!.first) return
            heap.add(r to item)
            if (heap.size > limit) heap.poll()
        }
        /**
         * Sorted highest rank first: the example above gives the items ranked 7, 5, 3.
         */
        fun toList(): List<T> = heap.sortedByDescending { it.first }.map { it.second }
    }

    private fun rethrow(t: Throwable): Nothing {
        throw t
    }

    /** Minimal channel data: id, title, image, direct source and category. */
    private data class RecallChannel(
        val streamId: Int,
        val title: String,
        val imageUrl: String?,
        val directSource: String?,
        val categoryId: String?,
    )

    /**
     * Snapshot of the three catalogues that onSearchQueryChange filters in memory.
     */
    internal data class SearchIndex(
        val channels: List<LiveStream>,
        val movies: List<Movie>,
        val series: List<Series>,
    )

    // Setter-style entry points used by the screens and the ui/ helpers; their JVM names differ
    // from the setters Kotlin generates for the properties of the same name.
    @JvmName("assignError") fun setError(message: String?) { error = message }
    @JvmName("assignLoading") fun setLoading(loading: Boolean) { isLoading = loading }
    @JvmName("assignCategories") fun setCategories(list: List<Category>) { categories = list }
    @JvmName("assignVodCategories") fun setVodCategories(list: List<Category>) { vodCategories = list }
    @JvmName("assignSeriesCategories") fun setSeriesCategories(list: List<Category>) { seriesCategories = list }
    @JvmName("assignVodStreams") fun setVodStreams(list: List<Movie>) { vodStreams = list }
    @JvmName("assignTopChannels") fun setTopChannels(list: List<LiveStream>) { topChannels = list }
    @JvmName("assignUpdateAvailable") fun setUpdateAvailable(release: ZaldebexRelease?) { updateAvailable = release }
    @JvmName("assignSelectedChannelIcon") fun setSelectedChannelIcon(icon: String?) { selectedChannelIcon = icon }
    @JvmName("assignSelectedChannelName") fun setSelectedChannelName(name: String?) { selectedChannelName = name }
    @JvmName("assignManagedLockedPlaylistCount") fun setManagedLockedPlaylistCount(count: Int) { managedLockedPlaylistCount = count }
    @JvmName("assignLatestFhdMovies") fun setLatestFhdMovies(list: List<Movie>) { latestFhdMovies = list }
    @JvmName("assignTopDocumentaries") fun setTopDocumentaries(list: List<Movie>) { topDocumentaries = list }
    @JvmName("assignExplorerEvents") fun setExplorerEvents(list: List<Pair<LiveStream, EpgProgram?>>) { explorerEvents = list }
    @JvmName("assignSelectedSeries") fun setSelectedSeries(series: Series?) { selectedSeries = series }
    @JvmName("assignSelectedMovie") fun setSelectedMovie(movie: Movie?) { selectedMovie = movie }
    @JvmName("assignMovieInfo") fun setMovieInfo(info: MovieInfo?) { movieInfo = info }
    @JvmName("assignSearchResultsChannels") fun setSearchResultsChannels(list: List<LiveStream>) { searchResultsChannels = list }
    @JvmName("assignSearchResultsMovies") fun setSearchResultsMovies(list: List<Movie>) { searchResultsMovies = list }
    @JvmName("assignSearchResultsSeries") fun setSearchResultsSeries(list: List<Series>) { searchResultsSeries = list }
    @JvmName("assignSearchIndexing") fun setSearchIndexing(indexing: Boolean) { isSearchIndexing = indexing }

    /**
     * Expose the private extensions to the helper functions that receive this ViewModel.
     */
    internal fun restricts(set: Set<String>, categoryId: String?): Boolean = set.restricts(categoryId)

    internal fun unavailableAwareName(channel: FavoriteChannel): String = channel.unavailableAwareName()

    /** Streams whose current programme is not known yet. */
    internal fun getStreamsNeedingEpg(streams: List<LiveStream>): List<LiveStream> = streams.filter { it.currentProgram == null }

    /**
     * Both names only start a catalogue count; computeAndCacheCounts counts the "series" type
     * only.
     */
    fun syncCatalogIfChanged(type: String) = loadCatalogCount(type)

    fun computeAndCacheCounts() = loadCatalogCount("series")

    /**
     * Uses the application context, so a toast can be shown from a coroutine without holding any
     * Activity.
     */
    private fun toast(message: String, duration: Int) = Toast.makeText(appContext, message, duration).show()

    /** The loading overlay of the screens is driven by [isLoading]. */
    private val loadingOverlay = object {
        // Hiding the overlay only sets isLoading to false.
        fun hide() { isLoading = false }
    }

    /**
     * Shows the cached category rows, before any server response arrives.
     */
    private fun updateCategoryLists(live: List<CategoryEntity>, vod: List<CategoryEntity>, series: List<CategoryEntity>) =
        applyCachedCategories(this, live, vod, series)

    /**
     * Receives the three lists in their saved order together with the playlist id they belong to.
     */
    private fun onCategoryIdsSaved(pId: Int, live: List<Category>, vod: List<Category>, series: List<Category>) =
        ApplyOrderedCategories(this, pId, live, vod, series).run()

    /** Live list state as [FetchStreamsCoroutine] reads and writes it. */
    internal val _uiState = StateView(
        read = { LiveUiState(currentPlaylistId.value, streams, error, isLoading) },
        write = { state ->
            streams = state.currentStreams
            error = state.error
            isLoading = state.isLoading
        },
    )

    /** Series list state as [fetchSeries] reads and writes it. */
    private val _seriesScreenState = StateView(
        read = { SeriesScreenState(seriesList, isLoading, error) },
        write = { state ->
            seriesList = state.currentSeries
            isLoading = state.isLoading
            error = state.error
        },
    )
}
