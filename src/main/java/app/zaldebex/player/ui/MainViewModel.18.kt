package app.zaldebex.player.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.FavoriteMedia
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.repository.XtreamRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

// This file shows one part of the MainViewModel class. This part covers live
// playback setup, catch-up playback, watch-progress saving and favorite toggling.
// Members used here but declared in other parts of the class:
//   val username: String
//   val password: String
//   val streams: List<LiveStream>
//   val epgPrograms: List<EpgProgram>
//   val catchupTimeZone: TimeZone
//   var currentStreamId: Int?
//   var playbackTitle: String
//   var playbackImageUrl: String?
//   var playbackStartPositionMs: Long
//   var selectedLiveStreamId: Int?
//   var playingLiveStreamId: Int? private set
//   val parentalLiveCategoryIds: Set<String>
//   fun Set<String>.restricts(categoryId: String?): Boolean
//   fun decodeEpgText(text: String): String
//   fun preparePlayback(title: String, imageUrl: String?, positionMs: Long = 0L)
//   private var recallHistory: List<RecallChannel>
//   private class RecallChannel(streamId: Int, title: String, imageUrl: String?, directSource: String?, categoryId: String?)
//       val streamId: Int
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class MainViewModel(
    private var repository: XtreamRepository?,
    private val playlistDao: PlaylistDao?,
    private val appSettings: AppSettings?,
) : ViewModel() {

    /**
     * The id of the first active playlist, or null when there is no DAO or no active playlist.
     * distinctUntilChanged stops unrelated playlist edits from restarting the favorites query
     * below.
     */
    private val currentPlaylistId: StateFlow<Int?> =
        playlistDao?.getAllPlaylists()
            ?.map { playlists -> playlists.firstOrNull { it.isActive }?.id }
            ?.distinctUntilChanged()
            ?.stateIn(viewModelScope, SharingStarted.Eagerly, null)
            ?: MutableStateFlow<Int?>(null)

    /**
     * flatMapLatest cancels the previous playlist's favorites query when the active playlist
     * changes.
     */
    val favorites: StateFlow<List<FavoriteChannel>> = currentPlaylistId.flatMapLatest { playlistId ->
        playlistId?.let { playlistDao?.getFavorites(it) } ?: flowOf(emptyList())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Written from the IO dispatcher and read on the caller's thread.
     */
    private val favoriteLiveCache = ConcurrentHashMap<Int, LiveStream>()

    private var activeCatchupStream: LiveStream? = null
    private var activeCatchupProgram: EpgProgram? = null

    private var recallPlaylistId: Int? = null

    fun prepareLivePlayback(
        streamId: Int,
        title: String,
        imageUrl: String?,
        directSource: String?,
        categoryId: String?,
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
        val nextHistory = listOf(entry) + recallHistory.filterNot {
            it.streamId == streamId
        }
        // Newest first, with at most six entries. Re-playing a channel moves it to the front
        // instead of adding a duplicate.
        recallHistory = nextHistory.take(6)
        // Channel usage is recorded only while a playlist is active.
        currentPlaylistId.value?.let { playlistId ->
            viewModelScope.launch {
                appSettings?.recordChannelUsage(playlistId, streamId)
            }
        }
        selectedLiveStreamId = streamId
        preparePlayback(title, imageUrl)
        playingLiveStreamId = streamId
    }

    fun toggleCurrentLiveFavorite(): Boolean? {
        val streamId = playingLiveStreamId ?: return null
        // Read before the toggle, because the favorites flow updates asynchronously. The return
        // value is the state before toggling, so the new state is its negation.
        val wasFavorite = favorites.value.any { it.streamId == streamId }
        // Lookup order is the loaded streams, then the favorites cache, then a minimal stream
        // built from the current playback title and image. This way the favorite row still gets a
        // name and picture.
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
        // A blank URL is treated the same as no URL.
        if (url.isBlank()) return null

        // For example, "News" with programme "Evening" gives "News · Evening". A blank decoded
        // programme title leaves just the stream name.
        val title = buildString {
            append(stream.name)
            decodeEpgText(program.title).takeIf(String::isNotBlank)?.let {
                append(" · ")
                append(it)
            }
        }
        // Catch-up state changes only after a usable URL is obtained, so a failed attempt leaves
        // the previous programme and title in place.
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

    fun advanceCatchupPlayback(): CatchupPlayback? {
        val stream = activeCatchupStream ?: return null
        val currentProgram = activeCatchupProgram ?: return null
        val nextProgram = nextCatchupProgram(epgPrograms, currentProgram) ?: return null
        // Auto-advance stops unless the next programme is already archived at the current time,
        // given in epoch seconds.
        if (!isCatchupProgramArchived(nextProgram, System.currentTimeMillis() / 1000L)) return null
        return startCatchupPlayback(stream, nextProgram)
    }

    fun saveWatchProgress(
        url: String,
        positionMs: Long,
        durationMs: Long,
        contentTitle: String = playbackTitle,
        contentImage: String? = playbackImageUrl,
    ) {
        // A zero or negative position or duration is never saved.
        if (positionMs <= 0L || durationMs <= 0L) return
        val title = contentTitle.ifBlank { "Contenu en cours" }
        viewModelScope.launch {
            persistWatchProgress(
                url = url,
                title = title,
                positionMs = positionMs,
                durationMs = durationMs,
                imageUrl = contentImage,
            )
        }
    }

    fun toggleFavorite(stream: LiveStream) {
        val playlistId = currentPlaylistId.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            playlistDao?.toggleChannelFavorite(
                FavoriteChannel(
                    streamId = stream.streamId,
                    playlistId = playlistId,
                    name = stream.name,
                    imageUrl = stream.streamIcon,
                    categoryId = stream.categoryId,
                ),
            )
            // A stream with neither an EPG channel id nor an icon is not cached. putIfAbsent keeps
            // the first copy cached for an id, so later toggles never overwrite it.
            if (stream.epgChannelId != null || stream.streamIcon != null) {
                favoriteLiveCache.putIfAbsent(stream.streamId, stream)
            }
            // Takes one snapshot of the favorites after the toggle, rather than waiting on the
            // shared flow. Channels in parental-restricted categories are dropped before the
            // refresh.
            val nextFavorites = playlistDao?.getFavorites(playlistId)?.first().orEmpty()
                .filterNot { parentalLiveCategoryIds.restricts(it.categoryId) }
            withContext(Dispatchers.Main) {
                refreshLiveFavorites(playlistId, nextFavorites, stream)
            }
        }
    }

    fun toggleFavorite(movie: Movie) {
        val playlistId = currentPlaylistId.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            playlistDao?.toggleMediaFavorite(
                FavoriteMedia(
                    mediaId = movie.streamId,
                    playlistId = playlistId,
                    type = "movie",
                    name = movie.name?.trim().orEmpty().ifBlank { "Film" },
                    imageUrl = movie.streamIcon,
                    rating = movie.rating,
                    categoryId = movie.categoryId,
                    containerExtension = movie.containerExtension,
                ),
            )
            withContext(Dispatchers.Main) {
                refreshMovieFavorites(playlistId)
            }
        }
    }

    fun toggleFavorite(series: Series) {
        val playlistId = currentPlaylistId.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            playlistDao?.toggleMediaFavorite(
                FavoriteMedia(
                    mediaId = series.seriesId,
                    playlistId = playlistId,
                    type = "series",
                    name = series.name?.trim().orEmpty().ifBlank { "Série" },
                    imageUrl = series.cover,
                    rating = series.rating,
                    categoryId = series.categoryId,
                    containerExtension = null,
                ),
            )
            withContext(Dispatchers.Main) {
                refreshSeriesFavorites(playlistId)
            }
        }
    }
}
