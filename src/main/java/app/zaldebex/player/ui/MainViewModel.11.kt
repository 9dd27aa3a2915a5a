package app.zaldebex.player.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.repository.XtreamRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class MainViewModel : ViewModel() {

    internal var repository: XtreamRepository? = null
    internal var selectedVodCategoryId: String? = null
    private var vodStreamsLoadJob: Job? = null
    internal val playlistDao: PlaylistDao?
    private var parentalVodCategoryIds: Set<String> = emptySet()
    internal val currentPlaylistId: StateFlow<Int?>

    private val vodStreamsCache: MutableMap<String, List<Movie>> = mutableMapOf()

    fun fetchVodStreams(categoryId: String) {
        selectedVodCategoryId = categoryId
        // The playlist is read before launching, so results are published against the playlist
        // that was active when the request was made.
        val playlistId = currentPlaylistId.value
        // Cancelling the previous load stops an earlier category from publishing its results after
        // this newer selection.
        vodStreamsLoadJob?.cancel()
        vodStreamsLoadJob = viewModelScope.launch(Dispatchers.IO) {
            loading = true
            try {
                // Serve categories that were already loaded from the cache.
                if (categoryId != "-1") {
                    vodStreamsCache[categoryId]?.let { cached ->
                        withContext(Dispatchers.Main) {
                            applyCachedVodStreams(playlistId, categoryId, cached)
                        }
                        // This return still passes through the finally block, so loading is
                        // finished on a cache hit as well.
                        return@launch
                    }
                }

                val vodList = when (categoryId) {
                    "-1" -> {
                        val favorites = playlistId?.let {
                            // This takes the flow's first emission. A null playlist or DAO gives
                            // an empty list.
                            playlistDao?.getFavoriteMedia(it, "movie")?.first()
                        }.orEmpty()
                        favorites
                            .filter { !parentalVodCategoryIds.restricts(it.categoryId) }
                            .map {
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
                        val latest = Newest<Movie>(20) { movie ->
                            movie.added?.toLongOrNull() ?: 0L
                        }
                        repository?.scanVodStreams(username, password) { movie ->
                            latest.offer(movie)
                        }
                        latest.toList()
                    }
                    else -> repository?.getVodStreams(username, password, categoryId).orEmpty()
                }
                // Favourites ("-1") are never cached, so they are read again from the DAO on every
                // call.
                if (categoryId != "-1") {
                    vodStreamsCache[categoryId] = vodList
                }
                withContext(Dispatchers.Main) {
                    publishVodStreams(playlistId, categoryId, vodList)
                }
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so it must be rethrown here before
                // the general catch or cancellation would be reported as a load error.
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportVodStreamsError(e) }
            } catch (e: OutOfMemoryError) {
                releaseCatalogueMemory()
                withContext(Dispatchers.Main) { reportOutOfMemory() }
            } finally {
                withContext(Dispatchers.Main) { finishLoading() }
            }
        }
    }

}
