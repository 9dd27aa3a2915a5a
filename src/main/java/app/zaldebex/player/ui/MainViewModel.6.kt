package app.zaldebex.player.ui

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.FavoriteMedia
import app.zaldebex.player.data.local.HiddenCategory
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.utils.ZaldebexRelease
import app.zaldebex.player.utils.UpdateManager
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull

class MainViewModel : ViewModel() {
    private val _currentEpgMap = mutableStateOf<Map<Int, EpgProgram>>(emptyMap())
    
    // ═══════════════════════════════════════════════════════════════════════════
    // STATE MANAGEMENT
    // ═══════════════════════════════════════════════════════════════════════════
    
    private val _isLoading = mutableStateOf(false)
    
    private val _isAutoLoggingIn = mutableStateOf(false)
    
    private val _error = mutableStateOf<String?>(null)
    var error: String?
        get() = _error.value
        set(value) { _error.value = value }
    private val _currentStreamId = mutableStateOf<Int?>(null)
    
    // ═══════════════════════════════════════════════════════════════════════════
    // SEARCH & UPDATES
    // ═══════════════════════════════════════════════════════════════════════════
    
    private val _searchQuery = mutableStateOf("")
    
    private val _searchResultsChannels = mutableStateOf<List<LiveStream>>(emptyList())
    
    private val _searchResultsMovies = mutableStateOf<List<Movie>>(emptyList())
    
    private val _searchResultsSeries = mutableStateOf<List<Series>>(emptyList())
    private val _isSearchIndexing = mutableStateOf(false)

    private var searchIndex: SearchIndex? = null
    private var selectedSeriesCategoryId: String? = null
    private var selectedVodCategoryId: String? = null
    
    private val _updateAvailable = mutableStateOf<ZaldebexRelease?>(null)
    
    // ═══════════════════════════════════════════════════════════════════════════
    // MANAGED PLAYLIST STATE
    // ═══════════════════════════════════════════════════════════════════════════
    
    private val _managedLockedPlaylistCount = mutableStateOf(0)
    
    // ═══════════════════════════════════════════════════════════════════════════
    // PLAYBACK STATE
    // ═══════════════════════════════════════════════════════════════════════════
    
    private val _playbackTitle = mutableStateOf("")
    
    private val _playbackImageUrl = mutableStateOf<String?>(null)
    
    private val _playbackStartPositionMs = mutableStateOf(0L)
    
    private val _selectedLiveStreamId = mutableStateOf<Int?>(null)
    
    /** Live channel currently playing. */
    private val _playingLiveStreamId = mutableStateOf<Int?>(null)
    
    private val _parentalLiveCategoryIds = mutableStateOf<Set<String>>(emptySet())

    /** VOD/Series category ids under parental control. */
    private var parentalVodCategoryIds: Set<String> = emptySet()
    private var parentalSeriesCategoryIds: Set<String> = emptySet()
    
    // ═══════════════════════════════════════════════════════════════════════════
    // DATABASE & SETTINGS
    // ═══════════════════════════════════════════════════════════════════════════
    
    private val playlistDao: PlaylistDao?
    private val appSettings: AppSettings?
    
    // ═══════════════════════════════════════════════════════════════════════════
    // UPDATE MANAGER
    // ═══════════════════════════════════════════════════════════════════════════
    
    private val updateManager: UpdateManager?
    // ═══════════════════════════════════════════════════════════════════════════
    // PUBLIC STATE ACCESSORS
    // ═══════════════════════════════════════════════════════════════════════════
    
    var currentEpgMap: Map<Int, EpgProgram>
        get() = _currentEpgMap.value
        set(value) { _currentEpgMap.value = value }
    var isLoading: Boolean
        get() = _isLoading.value
        set(value) { _isLoading.value = value }
    var isAutoLoggingIn: Boolean
        get() = _isAutoLoggingIn.value
        set(value) { _isAutoLoggingIn.value = value }
    var currentStreamId: Int?
        get() = _currentStreamId.value
        set(value) { _currentStreamId.value = value }
    var searchQuery: String
        get() = _searchQuery.value
        set(value) { _searchQuery.value = value }
    var searchResultsChannels: List<LiveStream>
        get() = _searchResultsChannels.value
        set(value) { _searchResultsChannels.value = value }
    var searchResultsMovies: List<Movie>
        get() = _searchResultsMovies.value
        set(value) { _searchResultsMovies.value = value }
    var searchResultsSeries: List<Series>
        get() = _searchResultsSeries.value
        set(value) { _searchResultsSeries.value = value }
    var isSearchIndexing: Boolean
        get() = _isSearchIndexing.value
        set(value) { _isSearchIndexing.value = value }
    var updateAvailable: ZaldebexRelease?
        get() = _updateAvailable.value
        set(value) { _updateAvailable.value = value }
    var managedLockedPlaylistCount: Int
        get() = _managedLockedPlaylistCount.value
        set(value) { _managedLockedPlaylistCount.value = value }
    val downloadProgress: StateFlow<Int>

    val updateError: StateFlow<String?>
    var playbackTitle: String
        get() = _playbackTitle.value
        set(value) { _playbackTitle.value = value }
    var playbackImageUrl: String?
        get() = _playbackImageUrl.value
        set(value) { _playbackImageUrl.value = value }
    var playbackStartPositionMs: Long
        get() = _playbackStartPositionMs.value
        set(value) { _playbackStartPositionMs.value = value }
    var selectedLiveStreamId: Int?
        get() = _selectedLiveStreamId.value
        set(value) { _selectedLiveStreamId.value = value }
    val playlists: Flow<List<Playlist>>
    val currentDns: StateFlow<String>

    val checkUpdatesEnabled: StateFlow<Boolean>
    val autoLoginEnabled: StateFlow<Boolean>
    val networkBuffer: StateFlow<String>
    val liveStreamFormat: StateFlow<String>
    val playerEngine: StateFlow<String>
    val preferredSubtitleLang: StateFlow<String>
    val watchHistory: StateFlow<List<WatchHistoryItem>>
    val showHomeBanner: StateFlow<Boolean>
    val showContinueWatching: StateFlow<Boolean>
    val showTopDocumentaries: StateFlow<Boolean>
    val showRecentMovies: StateFlow<Boolean>
    val liveCategoryRecency: StateFlow<Map<String, Long>>
    val parentalControlEnabled: StateFlow<Boolean>
    val parentalPin: StateFlow<String>
    val liveCategoryUsage: StateFlow<Map<String, Int>>
    val liveOverlayTextScale: StateFlow<Float>
    /**
     * Readable from outside but written only inside this class.
     */
    var playingLiveStreamId: Int?
        get() = _playingLiveStreamId.value
        private set(value) { _playingLiveStreamId.value = value }
    /**
     * The setter is private, so outside callers change this only through updateParentalCategories.
     */
    var parentalLiveCategoryIds: Set<String>
        get() = _parentalLiveCategoryIds.value
        private set(value) { _parentalLiveCategoryIds.value = value }

    /**
     * A null category id is never restricted, even if the set is non-empty.
     */
    private fun Set<String>.restricts(categoryId: String?): Boolean = categoryId != null && contains(categoryId)

    fun isParentalLiveCategory(categoryId: String?): Boolean = parentalLiveCategoryIds.restricts(categoryId)

    /** Stores the parental category sets and reloads each "-1" list whose set changed. */
    fun updateParentalCategories(live: Set<String>, vod: Set<String>, series: Set<String>) {
        // The change flags must be computed before the assignments below; once the new sets are
        // stored, every comparison would report no change and nothing would reload.
        val liveChanged = live != _parentalLiveCategoryIds.value
        val vodChanged = vod != parentalVodCategoryIds
        val seriesChanged = series != parentalSeriesCategoryIds
        _parentalLiveCategoryIds.value = live
        parentalVodCategoryIds = vod
        parentalSeriesCategoryIds = series
        // A reload happens only when the "-1" list is the one currently selected and its own set
        // changed. Other categories are left as they are.
        if (liveChanged && selectedLiveCategoryId == "-1") fetchStreams("-1")
        if (vodChanged && selectedVodCategoryId == "-1") fetchVodStreams("-1")
        if (seriesChanged && selectedSeriesCategoryId == "-1") fetchSeries("-1")
    }
    val activePlaylistId: StateFlow<Int>
    val favorites: StateFlow<List<FavoriteChannel>>
    val channelUsage: StateFlow<Map<String, Int>>
    val favoriteMovies: StateFlow<List<FavoriteMedia>>
    val favoriteSeries: StateFlow<List<FavoriteMedia>>
    val hiddenCategories: StateFlow<List<HiddenCategory>>
    private val liveStreamsCache: MutableMap<String, List<LiveStream>>
    private val favoriteLiveCache: ConcurrentHashMap<Int, LiveStream>
    /** Favorite stream ids currently marked as unavailable. */
    private val unavailableFavoriteIds: MutableSet<Int>
    private val vodStreamsCache: MutableMap<String, List<Movie>>
    private val seriesCache: MutableMap<String, List<Series>>

    /**
     * This list may contain null entries. releaseCatalogueMemory resets it to empty.
     */
    private var topChannelFillers: List<Int?>

    /** Favorite name, suffixed when its stream is marked unavailable. */
    private fun FavoriteChannel.unavailableAwareName(): String {
        // Ids in unavailableFavoriteIds get a suffix appended, so "Sport" becomes "Sport ·
        // indisponible". Any other id keeps the stored name unchanged.
        if (unavailableFavoriteIds.contains(streamId)) {
            return name + " \u00b7 indisponible"
        }
        return name
    }

    /** Synchronized map that drops its eldest entry once it holds more than [max] entries. */
    private fun <V> boundedCache(max: Int): MutableMap<String, V> = Collections.synchronizedMap(
        object : LinkedHashMap<String, V>(16, 0.75f, true) {
            // The map is built in access order (third constructor argument true), so this evicts
            // the least recently used key rather than the oldest insert. With max = 2 and keys A,
            // B inserted and then A read, inserting C drops B. Because reads reorder entries, even
            // get() mutates the map, which is why it is wrapped in Collections.synchronizedMap.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>?): Boolean = size > max
        }
    )

    /**
     * Drops every catalogue cache and the search index in one go. The unavailable-favorite marks
     * are cleared too, so favorite names lose their suffix until those ids are marked again.
     */
    private fun releaseCatalogueMemory() {
        liveStreamsCache.clear()
        favoriteLiveCache.clear()
        unavailableFavoriteIds.clear()
        topChannelFillers = emptyList()
        vodStreamsCache.clear()
        seriesCache.clear()
        // With the index set to null, it has to be rebuilt before search can use it again.
        searchIndex = null
    }

    fun downloadUpdate(release: ZaldebexRelease) {
        // Runs in viewModelScope, so the download is cancelled when this ViewModel is cleared.
        // With no update manager this does nothing.
        viewModelScope.launch { updateManager?.downloadAndInstall(release) }
    }
    
    fun clearUpdateError() {
        // This is a no-op when there is no update manager.
        updateManager?.clearUpdateError()
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // AUTO-LOGIN
    // ═══════════════════════════════════════════════════════════════════════════
    
    private suspend fun checkAutoLogin() {
        val settings = appSettings ?: return
        // Auto-login stops silently when settings are absent, the flow emits nothing, or the
        // stored id is null.
        val lastId = settings.lastPlaylistId?.firstOrNull() ?: return
        // The database read runs on the IO dispatcher. A null DAO or an unknown id both yield null
        // and end auto-login.
        val playlist = withContext(Dispatchers.IO) { playlistDao?.getPlaylistById(lastId) } ?: return
        // Credentials and proxy settings come straight from the stored playlist row.
        loginInternal(playlist.name, playlist.host, playlist.user, playlist.pass, playlist.liveStreamProxyBaseUrl, playlist.managedPlaylistId)
    }
}
