package app.zaldebex.player.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.repository.XtreamRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainViewModel(
    internal val playlistDao: PlaylistDao?
) : ViewModel() {

    internal var repository: XtreamRepository? = null
    internal var selectedSeriesCategoryId: String? = null
    private var parentalSeriesCategoryIds: Set<String> = emptySet()

    internal val currentPlaylistId: StateFlow<Int?> = (playlistDao?.getCurrentPlaylistFlow() ?: flowOf(null))
        .map { it?.id }
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), null)
    // In-memory series cache keyed by categoryId. The favourites pseudo-category
    // ("-1") is never cached because it changes with the user's favourites.
    private val seriesCache = mutableMapOf<String, List<Series>>()
    // Handle of the running series fetch; a newer request cancels the older one.
    private var seriesLoadJob: Job? = null

    fun fetchSeries(categoryId: String) {
        // Set before launching so an older job still running sees the new selection at once and
        // skips publishing its result.
        selectedSeriesCategoryId = categoryId
        // Captured at request time so the result can be dropped if the playlist changes before the
        // fetch finishes.
        val pid = currentPlaylistId.value
        seriesLoadJob?.cancel()
        seriesLoadJob = viewModelScope.launch(Dispatchers.IO) {
            setLoading(true)
            try {
                // Serve straight from the in-memory cache when the category was already loaded.
                if (categoryId != "-1") {
                    seriesCache[categoryId]?.let { cached ->
                        withContext(Dispatchers.Main) {
                            // Publish only if the playlist and category still match this request;
                            // otherwise a slower earlier fetch would overwrite the newer
                            // selection.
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
                val list: List<Series> = when (categoryId) {
                    // Favourites of the current playlist, without parental-restricted categories.
                    "-1" -> {
                        // first() reads the current favourites once rather than following later
                        // changes; with no current playlist or no DAO the list is empty.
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
                        // A missing or non-numeric lastModified counts as 0.
                        val agg = Newest<Series>(20) { it.lastModified?.toLongOrNull() ?: 0L }
                        repository?.scanSeries(getUsername(), getPassword()) { agg.offer(it) }
                        agg.toList()
                    }
                    else -> repository?.getSeries(getUsername(), getPassword(), categoryId) ?: emptyList()
                }
                // Cached even when the result is no longer shown, so returning to this category
                // skips the network call.
                if (categoryId != "-1") seriesCache[categoryId] = list
                withContext(Dispatchers.Main) {
                    // Same staleness check as for the cached path.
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

}
