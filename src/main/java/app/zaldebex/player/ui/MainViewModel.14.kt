package app.zaldebex.player.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.repository.XtreamRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : ViewModel() {

    private var repository: XtreamRepository? = null
    private val appSettings: AppSettings?
    private val currentPlaylistId: StateFlow<Int?>

    // ── Cross-catalogue search index ──────────────────────────────────────

    private var searchIndex: SearchIndex? = null
    private var searchJob: Job? = null

    fun onSearchQueryChange(query: String) {
        searchQuery = query
        searchJob?.cancel()
        // Queries shorter than two characters clear all results without searching.
        if (query.length < 2) {
            setSearchResultsChannels(emptyList())
            setSearchResultsMovies(emptyList())
            setSearchResultsSeries(emptyList())
            setSearchIndexing(false)
            return
        }
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the previous job during this delay, so only a pause of 300 ms
            // starts a search.
            delay(300) // debounce — attendre la fin de la frappe
            try {
                // Construire l'index à la première recherche si pas encore fait
                if (searchIndex == null) {
                    setSearchIndexing(true)
                    // Built once on the IO dispatcher and reused by every later query.
                    searchIndex = withContext(Dispatchers.IO) { loadSearchIndex() }
                }
                val idx = searchIndex!!
                val channels = idx.channels
                    .filter { it.name.contains(query, ignoreCase = true) }.take(50)
                val movies = idx.movies
                    .filter { it.name?.contains(query, ignoreCase = true) == true }.take(50)
                val series = idx.series
                    .filter { it.name?.contains(query, ignoreCase = true) == true }.take(50)
                // An older job can still finish after the query changed, so only the current
                // query's results are published.
                if (searchQuery == query) {
                    setSearchResultsChannels(channels)
                    setSearchResultsMovies(movies)
                    setSearchResultsSeries(series)
                }
            } catch (e: CancellationException) {
                // Rethrown so a job cancelled by a newer keystroke ends quietly instead of
                // reporting an error.
                throw e
            } catch (_: OutOfMemoryError) {
                releaseCatalogueMemory()
                if (searchQuery == query) {
                    setError("Bibliothèque trop volumineuse pour la mémoire de cet appareil")
                }
            } catch (_: Exception) {
                if (searchQuery == query) {
                    setError("Impossible de préparer la recherche")
                }
            } finally {
                // Only the job for the current query clears the flag, so a stale job cannot hide a
                // newer job's indexing spinner.
                if (searchQuery == query) {
                    setSearchIndexing(false)
                }
            }
        }
    }

    // ── Catch-up TV ───────────────────────────────────────────────────────

    fun getCatchupUrl(stream: LiveStream, program: EpgProgram): String? {
        val duration = catchupDurationMinutes(program) ?: return null
        val start = catchupStartTimestamp(program, catchupTimeZone) ?: return null
        val repo = repository ?: return null
        val url = repo.getCatchupUrl(
            username, password,
            stream.streamId, duration, start
        )
        // A blank URL is returned as null, so callers only need a null check.
        return url?.takeIf { it.isNotBlank() }
    }

    private suspend fun <T> loadEpgSource(
        resilient: Boolean,
        block: suspend () -> List<T>
    ): List<T> {
        // Non-resilient sources pass their failures to the caller. Resilient ones turn failures
        // into an empty list but still pass on cancellation.
        if (!resilient) return block()
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun recordLiveCategoryUsage(categoryId: String) {
        if (categoryId.startsWith("-")) return
        // Read before launching so the usage is recorded against the playlist active at call time.
        val playlistId = currentPlaylistId.value
        viewModelScope.launch {
            appSettings?.recordLiveCategoryUsage(categoryId, playlistId)
        }
    }

    fun fetchCatchupStreams() {
        // Fetches only while the list is empty, so an empty result is fetched again on the next
        // call.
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
                    applyCatchupStreams(result)
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    onCatchupFetchFailed()
                }
            }
        }
    }
}
