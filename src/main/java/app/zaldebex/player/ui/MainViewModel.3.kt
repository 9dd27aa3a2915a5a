package app.zaldebex.player.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.FavoriteMedia
import app.zaldebex.player.data.local.HiddenCategory
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.model.SeriesInfo
import app.zaldebex.player.data.repository.XtreamRepository
import app.zaldebex.player.utils.UpdateManager
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

/**
 * Each argument defaults to null, but the requireNotNull checks below throw
 * IllegalArgumentException during construction if any of them is still null, so all four must be
 * supplied.
 */
class MainViewModel(
    dao: PlaylistDao? = null,
    settings: AppSettings? = null,
    manager: UpdateManager? = null,
    context: Context? = null
) : ViewModel() {

    internal val playlistDao: PlaylistDao = requireNotNull(dao)
    internal val appSettings: AppSettings = requireNotNull(settings)
    private val updateManager: UpdateManager = requireNotNull(manager)
    /**
     * Only the application context is kept, so a view model that outlives an activity does not
     * hold on to that activity.
     */
    private val appContext: Context = requireNotNull(context).applicationContext
    /**
     * Mutex is not reentrant, so a coroutine already holding this lock must not try to lock it
     * again.
     */
    internal val categoryOrderMutex = Mutex()

    private companion object {
        const val MEDIA_TYPE_MOVIE = "movie"
        const val MEDIA_TYPE_SERIES = "series"
        const val TV_CATCHUP_TODAY_INDEX = 7
    }

    /**
     * Plain private fields. Changes are not observed by the UI.
     */
    private var activeCatchupProgram: EpgProgram? = null
    private var activeCatchupStream: LiveStream? = null
    private var catchupServerTimeZone: TimeZone? = null
    private var recallPlaylistId: Int? = null

    internal var repository = XtreamRepository()
    
    private var liveStreamsLoadJob: Job? = null
    private var vodStreamsLoadJob: Job? = null
    private var seriesLoadJob: Job? = null
    private var topChannelsJob: Job? = null
    /**
     * These plain fields are not snapshot state, so the UI is not recomposed when they change.
     */
    internal var selectedVodCategoryId: String? = null
    internal var selectedSeriesCategoryId: String? = null
    internal var playbackSeriesId: Int? = null
    internal var playbackSeasonNumber: Int? = null
    internal var playbackEpisodeNumber: Int? = null
    
    // Active Playlist Credentials
    var host by mutableStateOf<String?>(null)
    var username by mutableStateOf<String?>(null)
    var password by mutableStateOf<String?>(null)
    var liveStreamProxyBaseUrl by mutableStateOf<String?>(null)

    // Live TV State
    var categories by mutableStateOf<List<Category>>(emptyList())
    var streams by mutableStateOf<List<LiveStream>>(emptyList())
    var catalogCounts by mutableStateOf<Map<String, Int>>(emptyMap())
        /**
         * Readable by the UI but written only inside this view model. The same applies to the
         * other private setters below.
         */
        private set
    // Running catalog count jobs, keyed by category id.
    private val catalogCountJobs = mutableMapOf<String, Job>()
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
    // Loaded plots, keyed by id.
    var moviePlots by mutableStateOf<Map<Int, String>>(emptyMap())
        private set
    private val moviePlotJobs = mutableSetOf<Int>()
    var selectedMovie by mutableStateOf<Movie?>(null)

    var epgPrograms by mutableStateOf<List<EpgProgram>>(emptyList())
    var selectedChannelIcon by mutableStateOf<String?>(null)
    var selectedChannelName by mutableStateOf<String?>(null)

    // TV Catch-Up State
    var catchupStreams by mutableStateOf<List<LiveStream>>(emptyList())
    var selectedCatchupStream by mutableStateOf<LiveStream?>(null)
    var selectedCatchupProgramStart by mutableStateOf<Int?>(null)
    var selectedCatchupDay by mutableStateOf(0)
    var hasCatchupAvailable by mutableStateOf(false)
        private set
    
    var latestFhdMovies by mutableStateOf<List<Movie>>(emptyList())
    var explorerEvents by mutableStateOf<List<EpgProgram>>(emptyList())
    var topDocumentaries by mutableStateOf<List<Movie>>(emptyList())
    
    var currentEpgMap by mutableStateOf<Map<Int, EpgProgram?>>(emptyMap())

    // UI State
    var isLoading by mutableStateOf(false)
        private set

    var isAutoLoggingIn by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var currentStreamId by mutableStateOf<Int?>(null) // For managing playback state
    var searchQuery by mutableStateOf("")
    var searchResultsChannels by mutableStateOf<List<LiveStream>>(emptyList())
    var searchResultsMovies by mutableStateOf<List<Movie>>(emptyList())
    var searchResultsSeries by mutableStateOf<List<Series>>(emptyList())
    var isSearchIndexing by mutableStateOf(false)
        private set
    private var searchIndex: SearchIndex? = null
    private var searchJob: Job? = null

    // Update State
    var updateAvailable by mutableStateOf(false)
    var managedLockedPlaylistCount by mutableStateOf(0)
    /**
     * Exposed directly from the update manager, so values follow its progress and errors with no
     * copy held here.
     */
    val downloadProgress: StateFlow<Int> = updateManager.downloadProgress
    val updateError: StateFlow<String?> = updateManager.updateError

    // Database State
    val playlists: Flow<List<Playlist>> = playlistDao.getAllPlaylists()
    /**
     * These are the settings' own flows passed through, so they always show the current stored
     * setting.
     */
    val currentDns: StateFlow<String> = appSettings.dns
    val checkUpdatesEnabled: StateFlow<Boolean> = appSettings.checkUpdatesEnabled
    val autoLoginEnabled: StateFlow<Boolean> = appSettings.autoLoginEnabled
    val networkBuffer: StateFlow<String> = appSettings.networkBuffer
    val liveStreamFormat: StateFlow<String> = appSettings.liveStreamFormat
    val playerEngine: StateFlow<String> = appSettings.playerEngine
    val preferredSubtitleLang: StateFlow<String> = appSettings.preferredSubtitleLang
    val watchHistory: StateFlow<List<WatchHistoryItem>> = appSettings.watchHistory
    val showHomeBanner: StateFlow<Boolean> = appSettings.showHomeBanner
    val showContinueWatching: StateFlow<Boolean> = appSettings.showContinueWatching
    val showTopDocumentaries: StateFlow<Boolean> = appSettings.showTopDocumentaries
    val showRecentMovies: StateFlow<Boolean> = appSettings.showRecentMovies
    // Live category recency and usage.
    val liveCategoryRecency: StateFlow<Map<String, Long>> = appSettings.liveCategoryRecency
    val liveCategoryUsage: StateFlow<Map<String, Int>> = appSettings.liveCategoryUsage

    // Parental controls
    val parentalControlEnabled: StateFlow<Boolean> = appSettings.parentalControlEnabled
    val parentalPin: StateFlow<String?> = appSettings.parentalPin

    val liveOverlayTextScale: StateFlow<Float> = appSettings.liveOverlayTextScale

    var playbackTitle by mutableStateOf("")
    var playbackImageUrl by mutableStateOf<String?>(null)
    var playbackStartPositionMs by mutableStateOf(0L)
    
    // Sidebar specific state
    var selectedLiveStreamId by mutableStateOf<Int?>(null)
    var playingLiveStreamId by mutableStateOf<Int?>(null)
    var parentalLiveCategoryIds by mutableStateOf<Set<String>>(emptySet())
        private set
    /**
     * Only the live-category set is observable state. The VOD and series sets are plain fields, so
     * changing them alone does not recompose the UI.
     */
    private var parentalVodCategoryIds: Set<String> = emptySet()
    private var parentalSeriesCategoryIds: Set<String> = emptySet()
    internal val currentPlaylistId: StateFlow<Int?> = appSettings.currentPlaylistId

    /**
     * flatMapLatest cancels the previous playlist's query whenever the active scope changes, so
     * favorites from an old playlist never mix in. A null scope yields an empty list. Eagerly
     * starts collection at construction and keeps it running in viewModelScope until the view
     * model is cleared, with an empty list until the first database emission.
     */
    private val favorites: StateFlow<List<FavoriteChannel>> = activeXtreamScope.flatMapLatest { scope -> scope?.let { playlistDao.getFavorites(it.playlistId, it.host, it.username) } ?: flowOf(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Emits only when the playlist id itself changes. A scope change that keeps the same id
     * produces no new value.
     */
    private val activePlaylistId: StateFlow<Int?> = activeXtreamScope.map { it?.playlistId }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Keyed by the stream id as a string, for example streamId 42 with startCount 3 becomes "42"
     * to 3. If a stream id repeats, associate keeps the last row's count.
     */
    private val channelUsage: StateFlow<Map<String, Int>> = activeXtreamScope.flatMapLatest { scope -> scope?.let { playlistDao.getChannelUsage(it.playlistId, it.host, it.username) } ?: flowOf(emptyList()) }
        .map { usage -> usage.associate { it.streamId.toString() to it.startCount } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    private val favoriteMovies: StateFlow<List<FavoriteMedia>> = activeXtreamScope.flatMapLatest { scope -> scope?.let { playlistDao.getFavoriteMovies(it.playlistId, it.host, it.username) } ?: flowOf(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val favoriteSeries: StateFlow<List<FavoriteMedia>> = activeXtreamScope.flatMapLatest { scope -> scope?.let { playlistDao.getFavoriteSeries(it.playlistId, it.host, it.username) } ?: flowOf(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val hiddenCategories: StateFlow<List<HiddenCategory>> = activeXtreamScope.flatMapLatest { scope -> scope?.let { playlistDao.getHiddenCategories(it.playlistId, it.host, it.username) } ?: flowOf(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val legacyMemory: Boolean

    // Cached live streams, keyed by category id.
    internal val liveStreamsCache = mutableMapOf<String, List<LiveStream>>()
    /**
     * Unlike the other caches this is a ConcurrentHashMap, which rejects null keys and values.
     */
    internal val favoriteLiveCache = ConcurrentHashMap<Int, LiveStream>()

    // Ids of favorite live streams found to be unavailable.
    internal val unavailableFavoriteIds = mutableSetOf<Int>()

    private val vodStreamsCache = mutableMapOf<String, List<Movie>>()
    private val seriesCache = mutableMapOf<String, List<Series>>()
    private var autoLoginJob: Job? = null
    var topChannels by mutableStateOf<List<LiveStream>>(emptyList())
    /**
     * Plain list, not Compose state. Updating it does not refresh the UI until topChannels is
     * reassigned.
     */
    internal var topChannelFillers: List<Int> = emptyList()
    var recallHistory by mutableStateOf<List<LiveStream>>(emptyList())

}
