package app.zaldebex.player.ui

import app.zaldebex.player.data.model.LiveStream

/**
 * Applies cached streams only if the playlist and category still match those captured when the
 * request started.
 */
internal class StreamsCachedUpdate(
    private val viewModel: MainViewModel,
    private val playlistAtRequest: Int?,
    private val categoryId: String?,
    private val cached: List<LiveStream>,
) {
    operator fun invoke() {
        // Ignore the result if the playlist or category changed while loading
        if (viewModel.currentPlaylistId.value == playlistAtRequest && viewModel.selectedLiveCategoryId == categoryId) {
            viewModel.streams = cached
            viewModel.isLoading = false
        }
    }
}
