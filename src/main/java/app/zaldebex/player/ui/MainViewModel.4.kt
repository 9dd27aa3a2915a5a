package app.zaldebex.player.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.utils.ZaldebexEdition
import app.zaldebex.player.utils.ZaldebexRelease
import app.zaldebex.player.utils.UpdateManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import java.util.concurrent.ConcurrentHashMap

// This file is one part of the MainViewModel class. It declares the state fields and, in its
// init block, wires the settings flows, the auto-login and update checks, and the favourites.
// Members declared in other parts that this code uses:
//   fun <V> boundedCache(maxEntries: Int): Map<String, V>
//   suspend fun checkAutoLogin()
class MainViewModel(
    private val playlistDao: PlaylistDao?, 
    private val appSettings: AppSettings?,
    private val updateManager: UpdateManager?,
    context: Context?
) : ViewModel() {

    private companion object

    /**
     * Keeping the application context rather than the one passed in avoids holding an Activity for
     * the ViewModel's lifetime.
     */
    private val appContext = context?.applicationContext
    private val categoryOrderMutex = kotlinx.coroutines.sync.Mutex()
    
    // UI State
    private var host by mutableStateOf("")
    private var username by mutableStateOf("")
    private var password by mutableStateOf("")
    var liveStreamProxyBaseUrl by mutableStateOf<String?>(null)
    
    // Categories & Streams

    var categories by mutableStateOf<List<app.zaldebex.player.data.model.Category>>(emptyList())
    var streams by mutableStateOf<List<LiveStream>>(emptyList())
    var catalogCounts by mutableStateOf<Map<String, Int>>(emptyMap())
    private val catalogCountJobs = mutableMapOf<String, kotlinx.coroutines.Job>()
    private var selectedLiveCategoryId by mutableStateOf<String?>(null)

    var vodCategories by mutableStateOf<List<app.zaldebex.player.data.model.Category>>(emptyList())
    var vodStreams by mutableStateOf<List<Movie>>(emptyList())
    var seriesCategories by mutableStateOf<List<app.zaldebex.player.data.model.Category>>(emptyList())
    var seriesList by mutableStateOf<List<Series>>(emptyList())
    var seriesInfo by mutableStateOf<app.zaldebex.player.data.model.SeriesInfoResponse?>(null)
    var selectedSeries by mutableStateOf<Series?>(null)
    var movieInfo by mutableStateOf<app.zaldebex.player.data.model.MovieInfoResponse?>(null)
    var moviePlots by mutableStateOf<Map<Int, app.zaldebex.player.data.model.MovieInfoResponse>>(emptyMap())
    private val moviePlotJobs = linkedSetOf<Int>()
    var selectedMovie by mutableStateOf<Movie?>(null)
    var epgPrograms by mutableStateOf<List<app.zaldebex.player.data.model.EpgProgram>>(emptyList())
    var selectedChannelIcon by mutableStateOf<String?>(null)
    var selectedChannelName by mutableStateOf<String?>(null)
    var catchupStreams by mutableStateOf<List<app.zaldebex.player.data.model.CatchupEntry>>(emptyList())
    var selectedCatchupStream by mutableStateOf<LiveStream?>(null)
    var selectedCatchupProgramStart by mutableStateOf<Long?>(null)
    var selectedCatchupDay by mutableStateOf(1)
    var hasCatchupAvailable by mutableStateOf(false)
    var latestFhdMovies by mutableStateOf<List<Movie>>(emptyList())
    var explorerEvents by mutableStateOf<List<app.zaldebex.player.data.repository.EpgEvent>>(emptyList())
    var topDocumentaries by mutableStateOf<List<Movie>>(emptyList())
    var currentEpgMap by mutableStateOf<Map<String, app.zaldebex.player.data.model.EpgProgram?>>(emptyMap())
    var isLoading by mutableStateOf(false)
    /**
     * Starts true so the UI treats startup as an auto-login in progress until the init job clears
     * it.
     */
    var isAutoLoggingIn by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var currentStreamId by mutableStateOf<Int?>(null)

    // Search State
    var searchQuery by mutableStateOf("")
    var searchResultsChannels by mutableStateOf<List<LiveStream>>(emptyList())
    var searchResultsMovies by mutableStateOf<List<Movie>>(emptyList())
    var searchResultsSeries by mutableStateOf<List<Series>>(emptyList())
    var isSearchIndexing by mutableStateOf(false)

    // Update State
    var updateAvailable by mutableStateOf<ZaldebexRelease?>(null)
    var managedLockedPlaylistCount by mutableStateOf(0)
    /**
     * Without an update manager, a flow holding null stands in so the UI can collect it
     * unconditionally.
     */
    val downloadProgress = updateManager?.downloadProgress ?: kotlinx.coroutines.flow.MutableStateFlow(null)
    val updateError = updateManager?.updateError ?: kotlinx.coroutines.flow.MutableStateFlow(null)

    // Settings State
    // Reactive State from DB
    val playlists = playlistDao?.allPlaylists ?: kotlinx.coroutines.flow.flowOf(emptyList())

    // Reactive DNS Setting
    val currentDns = appSettings?.dnsProvider?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), "8.8.8.8") 
        ?: kotlinx.coroutines.flow.MutableStateFlow("8.8.8.8")

    /**
     * WhileSubscribed(5000) keeps the upstream alive five seconds after the last collector leaves.
     * A brief unsubscribe, such as a configuration change, does not restart the read. The initial
     * value is shown until the first emission, and the fallback flow keeps the same type when
     * appSettings is null.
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

    val playerEngine = appSettings?.playerEngine?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), "system") ?: kotlinx.coroutines.flow.MutableStateFlow("system")
    val preferredSubtitleLang = appSettings?.preferredSubtitleLang?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), "off") ?: kotlinx.coroutines.flow.MutableStateFlow("off")
    val watchHistory = appSettings?.watchHistory?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList()) ?: kotlinx.coroutines.flow.MutableStateFlow(emptyList())
    val showHomeBanner = appSettings?.showHomeBanner?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), false) ?: kotlinx.coroutines.flow.MutableStateFlow(false)
    val showContinueWatching = appSettings?.showContinueWatching?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), true) ?: kotlinx.coroutines.flow.MutableStateFlow(true)
    val showTopDocumentaries = appSettings?.showTopDocumentaries?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), false) ?: kotlinx.coroutines.flow.MutableStateFlow(false)
    val showRecentMovies = appSettings?.showRecentMovies?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), false) ?: kotlinx.coroutines.flow.MutableStateFlow(false)
    val liveCategoryRecency = appSettings?.liveCategoryRecency?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyMap()) ?: kotlinx.coroutines.flow.MutableStateFlow(emptyMap())
    val parentalControlEnabled = appSettings?.parentalControl?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), false) ?: kotlinx.coroutines.flow.MutableStateFlow(false)
    /**
     * "0000" is the value seen until the stored PIN emits, and permanently when appSettings is
     * null.
     */
    val parentalPin = appSettings?.parentalPin?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), "0000") ?: kotlinx.coroutines.flow.MutableStateFlow("0000")
    val liveCategoryUsage = appSettings?.liveCategoryUsage?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyMap()) ?: kotlinx.coroutines.flow.MutableStateFlow(emptyMap())
    val liveOverlayTextScale = appSettings?.liveOverlayTextScale?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), 1.0f) ?: kotlinx.coroutines.flow.MutableStateFlow(1.0f)

    // Playback State
    var playbackTitle by mutableStateOf("")
    var playbackImageUrl by mutableStateOf<String?>(null)
    var playbackStartPositionMs by mutableStateOf(0L)
    var selectedLiveStreamId by mutableStateOf<Int?>(null)
    var playingLiveStreamId by mutableStateOf<Int?>(null)

    // Parental control: category ids per content type
    var parentalLiveCategoryIds by mutableStateOf<Set<String>>(emptySet())
    /**
     * Plain fields, unlike parentalLiveCategoryIds, so assigning them does not trigger
     * recomposition.
     */
    private var parentalVodCategoryIds: Set<String> = emptySet()
    private var parentalSeriesCategoryIds: Set<String> = emptySet()

    /**
     * Eagerly starts collecting at construction, so the stored playlist id is picked up even
     * before any screen subscribes. It is null until the setting first emits.
     */
    val currentPlaylistId = appSettings?.lastPlaylistId?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, null) 
        ?: kotlinx.coroutines.flow.MutableStateFlow<Int?>(null)

    // Active playlist flow: source for the playlist-specific Room flows below.
    private val activePlaylistId: kotlinx.coroutines.flow.StateFlow<Int?> = currentPlaylistId

    // Reactive Data from DB (Playlist Specific)
    val favorites = activePlaylistId.flatMapLatest { pid ->
        if (pid != null) playlistDao?.getFavorites(pid) ?: kotlinx.coroutines.flow.flowOf(emptyList()) else kotlinx.coroutines.flow.flowOf(emptyList())
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList())
    
    val channelUsage = appSettings?.channelUsage?.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyMap()) ?: kotlinx.coroutines.flow.MutableStateFlow(emptyMap())

    val favoriteMovies = activePlaylistId.flatMapLatest { pid ->
        if (pid != null) playlistDao?.getFavoriteMovies(pid) ?: kotlinx.coroutines.flow.flowOf(emptyList()) else kotlinx.coroutines.flow.flowOf(emptyList())
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList())
    
    val favoriteSeries = activePlaylistId.flatMapLatest { pid ->
        if (pid != null) playlistDao?.getFavoriteSeries(pid) ?: kotlinx.coroutines.flow.flowOf(emptyList()) else kotlinx.coroutines.flow.flowOf(emptyList())
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList())

    // Catégories masquées de la playlist active.
    val hiddenCategories = activePlaylistId.flatMapLatest { pid ->
        if (pid != null) playlistDao?.getHiddenCategories(pid) ?: kotlinx.coroutines.flow.flowOf(emptyList())
        else kotlinx.coroutines.flow.flowOf(emptyList())
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), emptyList())

    private val legacyMemory = ZaldebexEdition.isLegacy5

    // Caches d'instance, bornés en taille (plus petits en édition Legacy 5).
    val liveStreamsCache = boundedCache<List<LiveStream>>(if (ZaldebexEdition.isLegacy5) 4 else 8)
    /**
     * ConcurrentHashMap permits updates from several threads without external locking.
     */
    val favoriteLiveCache = ConcurrentHashMap<Int, LiveStream>()
    /**
     * Backed by ConcurrentHashMap, so it allows concurrent adds and removes like the map above.
     */
    val unavailableFavoriteIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    private val vodStreamsCache = boundedCache<List<Movie>>(if (ZaldebexEdition.isLegacy5) 2 else 4)
    private val seriesCache = boundedCache<List<Series>>(if (ZaldebexEdition.isLegacy5) 2 else 4)

    // Référence au job d'auto-login.
    private var autoLoginJob: kotlinx.coroutines.Job? = null

    /**
     * Property initializers declared below this block run after it. viewModelScope starts
     * coroutines on the immediate main dispatcher, so code before the first suspension can run
     * while those properties are still unset.
     */
    init {
        autoLoginJob = viewModelScope.launch {
            try {
                // firstOrNull reads one stored value instead of observing. An empty flow or
                // missing settings defaults to enabled, the same default as autoLoginEnabled.
                val autoLogin = appSettings?.autoLogin?.firstOrNull() ?: true
                if (autoLogin) {
                    checkAutoLogin()
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // CancellationException is an Exception, so it must be rethrown before the generic
                // catch below. Otherwise clearing viewModelScope would be swallowed and reported
                // as a login error.
                throw e
            } catch (e: Exception) {
                error = "Auto-login failed"
            } finally {
                // Runs on every outcome: auto-login disabled, success, failure or cancellation.
                // This means isAutoLoggingIn never stays true after this job ends.
                isAutoLoggingIn = false
            }
        }
        viewModelScope.launch {
            try {
                val updatesEnabled = appSettings?.checkUpdates?.firstOrNull() ?: true
                // When checks are disabled, updateAvailable keeps its null value and no network
                // check is made.
                if (!updatesEnabled) return@launch
                val release = updateManager?.checkForUpdates()
                // A null release from the manager also clears any earlier offer. Exceptions leave
                // the previous value unchanged.
                updateAvailable = release
            } catch (e: Exception) {
                // Update check failures are ignored.
            }
        }
    }

    var topChannels by mutableStateOf<List<LiveStream>>(emptyList())
    /**
     * Not Compose state: changes here are picked up only when topChannels or other observed state
     * changes.
     */
    var topChannelFillers: List<Int> = emptyList()

    var recallHistory by mutableStateOf<List<LiveStream>>(emptyList())

}
