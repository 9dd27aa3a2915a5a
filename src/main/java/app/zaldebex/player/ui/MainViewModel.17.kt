package app.zaldebex.player.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.repository.XtreamRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file shows part 15 of the MainViewModel class. This part holds the settings toggles,
// the preparation of movie, episode and live playback, and the recall of recently watched
// live channels. The members below are declared in other parts of the class:
//   val host: String
//   val streams: List<LiveStream>
//   val selectedLiveCategoryId: String?
//   val selectedSeries: Series?
//   var playbackTitle: String
//   var playbackImageUrl: String?
//   var playbackStartPositionMs: Long
//   private var playingLiveStreamId: Int?
//   fun fetchStreams(categoryId: String)
//   fun liveUrlFor(streamId: Int, directSource: String?): String
//   fun prepareLivePlayback(streamId: Int, title: String, imageUrl: String?, directSource: String?, categoryId: String?)
//   private class RecallChannel
class MainViewModel(
    private val appContext: Context? = null,
    private val appSettings: AppSettings? = null,
    private val currentPlaylistId: StateFlow<Int?>
) : ViewModel() {
    private var repository: XtreamRepository? = null

    private var activeCatchupStream: LiveStream? = null
    private var activeCatchupProgram: EpgProgram? = null

    var playbackSeriesId: Int? = null
        internal set

    var playbackSeasonNumber: Int? = null
        internal set

    var playbackEpisodeNumber: Int? = null
        internal set

    fun setShowContinueWatching(enabled: Boolean) {
        // This runs asynchronously, and it does nothing when appSettings is null.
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
                // "System" matches the DNS provider reset above. With an empty host the repository
                // is left unchanged.
                repository = XtreamRepository(host, "System", appContext)
            }
        }
    }

    /**
     * This clears the live and catch-up state so that movie playback is never treated as a live
     * channel or a catch-up program.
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

    fun prepareEpisodePlayback(episode: Episode, startPositionMs: Long = 0L) {
        preparePlayback(
            title = episode.title ?: "Épisode",
            imageUrl = episode.info?.movieImage,
            startPositionMs = startPositionMs
        )
        // These fields are set after preparePlayback because that call clears them. Swapping the
        // order would lose the series, season and episode.
        playbackSeriesId = selectedSeries?.seriesId
        playbackSeasonNumber = episode.season
        playbackEpisodeNumber = episode.episodeNum
    }

    fun prepareLivePlayback(stream: LiveStream) {
        // The selected live category takes priority over the stream's own, so playback stays tied
        // to the category being browsed.
        prepareLivePlayback(
            streamId = stream.streamId,
            title = stream.name,
            imageUrl = stream.streamIcon,
            directSource = stream.directSource,
            categoryId = selectedLiveCategoryId ?: stream.categoryId
        )
    }

    /**
     * The list is empty when the recall playlist differs from the current one, the same check
     * recallLiveChannel makes.
     */
    fun getRecallChannelNames(): List<String> =
        if (recallPlaylistId == currentPlaylistId.value) recallHistory.map { it.title } else emptyList()

    fun recallLiveChannel(index: Int): String? {
        // Recall history belongs to the playlist it was recorded under, so after a playlist switch
        // no channel is recalled.
        if (recallPlaylistId != currentPlaylistId.value) return null
        val recallChannel = recallHistory.getOrNull(index) ?: return null
        // A blank URL returns null before any playback state changes, so the current playback
        // stays as it was.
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
     * Held in Compose state so that views reading the recall names recompose when the history
     * changes.
     */
    private var recallHistory by mutableStateOf<List<RecallChannel>>(emptyList())
    private var recallPlaylistId: Int? = null
}
