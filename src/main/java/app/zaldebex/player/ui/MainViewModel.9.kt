package app.zaldebex.player.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.repository.XtreamRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : ViewModel() {

    private var repository: XtreamRepository? = null

    /**
     * Loads the home screen rows in the background: the newest FHD movies, documentaries
     * (from a documentary category if one exists, otherwise matched by title) and the first
     * live streams with their current programme, then publishes them on the main thread.
     * On running out of memory the catalogue caches are released.
     */
    fun fetchHomeData() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val docHint = vodCategories.firstOrNull {
                    it.categoryName.contains("Documentaire", ignoreCase = true)
                }
                // Missing or non-numeric added values count as 0, so such movies rank as oldest.
                val latestRaw =
                    Newest<Movie>(15) { it.added?.toLongOrNull() ?: 0L }
                val latestDoc =
                    Newest<Movie>(15) { it.added?.toLongOrNull() ?: 0L }
                repository?.scanVodStreams(username, password) { movie ->
                    val t = movie.name ?: return@scanVodStreams
                    if (t.contains("FHD", ignoreCase = true)) {
                        latestRaw.offer(movie)
                    }
                    // Title matching runs only when no documentary category was found; otherwise
                    // that category is fetched after the scan.
                    if (docHint == null && DOCUMENTARY_TITLE.containsMatchIn(t)) {
                        latestDoc.offer(movie)
                    }
                }
                val rawPicks = latestRaw.toList()
                val docPicks = if (docHint != null) {
                    (repository?.getVodStreams(username, password, docHint.categoryId) ?: emptyList())
                        .sortedByDescending { it.added?.toLongOrNull() ?: 0L }
                        .take(15)
                } else {
                    latestDoc.toList()
                }
                val epgSlots = mutableListOf<Pair<LiveStream, EpgProgram?>>()
                if (categories.isNotEmpty()) {
                    val streams = (repository?.getStreams(username, password, categories[0].categoryId) ?: emptyList())
                        .take(8)
                    // One EPG request per stream, run one after another, for at most 8 streams of
                    // the first live category.
                    streams.forEach { stream ->
                        val epgResponse = repository?.getShortEpg(username, password, stream.streamId)
                        val next = epgResponse?.epgListings?.firstOrNull()
                        // A stream with no listing is still shown, paired with null.
                        epgSlots.add(stream to next)
                    }
                }
                withContext(Dispatchers.Main) {
                    publishHomeData(rawPicks, docPicks, epgSlots)
                }
            } catch (e: CancellationException) {
                // On the JVM this is the same type as the coroutine CancellationException, so
                // rethrowing it lets cancellation of viewModelScope stop the job instead of being
                // swallowed below.
                throw e
            } catch (_: Exception) {
            } catch (_: OutOfMemoryError) {
                releaseCatalogueMemory()
            }
        }
    }

}
