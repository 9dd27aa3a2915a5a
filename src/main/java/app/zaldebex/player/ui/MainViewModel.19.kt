package app.zaldebex.player.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.HiddenCategory
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    /**
     * While this is null, every write is skipped without error.
     */
    private val playlistDao: PlaylistDao?
    internal val currentPlaylistId: StateFlow<Int?>

    fun toggleCategoryVisibility(categoryId: String, type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // With no playlist selected, nothing is written.
            val playlistId = currentPlaylistId.value ?: return@launch
            // Hidden state comes from the current hiddenCategories value, so the toggle flips
            // whatever that snapshot shows.
            val isHidden = hiddenCategories.value.any { it.categoryId == categoryId }
            if (isHidden) {
                playlistDao?.deleteHiddenCategory(categoryId, playlistId)
            } else {
                playlistDao?.insertHiddenCategory(HiddenCategory(categoryId, playlistId, type))
            }
        }
    }

    fun showAllCategories(type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val playlistId = currentPlaylistId.value ?: return@launch
            playlistDao?.deleteAllHiddenByType(playlistId, type)
        }
    }

    fun hideAllCategories(type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val playlistId = currentPlaylistId.value ?: return@launch
            // An unknown type maps to an empty list, so nothing is written.
            val cats = when (type) {
                "live" -> categories
                "vod" -> vodCategories
                "series" -> seriesCategories
                else -> emptyList()
            }
            if (cats.isNotEmpty()) {
                val entries = cats.map { HiddenCategory(it.categoryId, playlistId, type) }
                playlistDao?.insertHiddenCategories(entries)
            }
        }
    }

    /**
     * Keeps only the `limit` items with the highest rank, in O(n log limit) time and
     * O(limit) memory.
     */
    private class Newest<T>(private val limit: Int, private val rank: (T) -> Long) {
        // Min-heap on rank: the head is the smallest kept rank, evicted when full.
        private val heap = java.util.PriorityQueue<Pair<Long, T>>(limit + 1, compareBy { it.first })
        fun offer(item: T) {
            val r = rank(item)
            // When full, an item that ties the smallest kept rank is dropped, so among equal ranks
            // the earlier offered items stay.
            if (heap.size >= limit && r <= heap.peek()!!.first) return
            heap.add(r to item)
            // Adding before evicting lets the heap briefly hold limit + 1 entries, which is why it
            // is sized that way.
            if (heap.size > limit) heap.poll()
        }
        /**
         * Highest rank comes first; the order among equal ranks is not fixed.
         */
        fun toList(): List<T> = heap.sortedByDescending { it.first }.map { it.second }
    }

    private fun rethrow(t: Throwable): Nothing {
        throw t
    }

    /** Minimal channel data: id, title, image, direct source and category. */
    private data class RecallChannel(
        val streamId: Int,
        val title: String,
        val imageUrl: String?,
        val directSource: String?,
        val categoryId: String?,
    )

    private companion object

    private data class SearchIndex(
        val channels: List<LiveStream>,
        val movies: List<Movie>,
        val series: List<Series>,
    )
}
