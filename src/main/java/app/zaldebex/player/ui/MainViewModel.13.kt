package app.zaldebex.player.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.repository.XtreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class MainViewModel : ViewModel() {

    var repository: XtreamRepository? = null

    /**
     * Eagerly keeps the value current without any collector, so fetchEpg reads the selected
     * playlist instead of the initial null.
     */
    private val currentPlaylistId: StateFlow<Int?> = activePlaylistId
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun fetchSeriesDetail(series: Series) {
        // This is cleared first so the previous series' details are not shown while this one
        // loads.
        seriesInfo = null
        setSelectedSeries(series)
        viewModelScope.launch(Dispatchers.IO) {
            setLoading(true)
            try {
                // With no repository, info is null and still reaches showSeriesInfo.
                val info = repository?.getSeriesInfo(username, password, series.seriesId)
                withContext(Dispatchers.Main) { showSeriesInfo(info) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleSeriesDetailError(e) }
            } catch (e: OutOfMemoryError) {
                releaseCatalogueMemory()
                withContext(Dispatchers.Main) { onSeriesDetailOutOfMemory() }
            } finally {
                withContext(Dispatchers.Main) { finishSeriesDetail() }
            }
        }
    }

    fun fetchMovieDetail(movie: Movie) {
        setMovieInfo(null)
        setSelectedMovie(movie)
        viewModelScope.launch(Dispatchers.IO) {
            setLoading(true)
            try {
                val info = repository?.getVodInfo(username, password, movie.streamId)
                withContext(Dispatchers.Main) { showMovieInfo(info) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleMovieDetailError(e) }
            } catch (e: OutOfMemoryError) {
                releaseCatalogueMemory()
                withContext(Dispatchers.Main) { onMovieDetailOutOfMemory() }
            } finally {
                withContext(Dispatchers.Main) { finishMovieDetail() }
            }
        }
    }

    fun fetchEpg(
        streamId: Int,
        epgChannelId: String? = null,
        resilientSources: Boolean = false,
    ) {
        // This is recorded before the playlist check, so getCatchupUrl uses this stream even when
        // no EPG loads.
        currentStreamId = streamId
        // Nothing is loaded until a playlist is selected.
        val pid = currentPlaylistId.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            loadEpg(epgChannelId, this@MainViewModel, pid, resilientSources, streamId)
        }
    }

    fun getCatchupUrl(duration: Int, startTimestamp: String): String {
        // An empty string means no stream was fetched or there is no repository.
        val id = currentStreamId ?: return ""
        return repository?.getCatchupUrl(username, password, id, duration, startTimestamp) ?: ""
    }
}
