package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Movie

/**
 * Publishes cached VOD streams if the request still matches the current
 * playlist and category, then ends the loading state.
 */
internal class FetchVodStreamsCachedUpdate(
    private val viewModel: MainViewModel,
    private val requestPlaylistId: Int?,
    private val requestCategoryId: String,
    private val cached: List<Movie>,
) {
    fun run() {
        // A stale request must not overwrite the list shown for a playlist or category selected
        // since.
        if (viewModel.currentPlaylistId.value == requestPlaylistId
            && viewModel.selectedVodCategoryId == requestCategoryId) {
            viewModel.setVodStreams(cached)
        }
        // Loading ends even when the cached list is discarded, so the spinner never stays on.
        viewModel.setLoading(false)
    }
}
