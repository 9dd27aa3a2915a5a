/*
 * Hands a finished VOD fetch result to the view model.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Movie

internal class FetchVodStreamsResultUpdate(
    private val viewModel: MainViewModel,
    private val requestPlaylistId: Int?,
    private val requestCategoryId: String,
    private val result: List<Movie>,
) {
    fun run() {
        // Drops the result if the playlist or VOD category changed since the request was made, and
        // leaves the loading state untouched.
        if (viewModel.currentPlaylistId.value == requestPlaylistId
            && viewModel.selectedVodCategoryId == requestCategoryId) {
            viewModel.setVodStreams(result)
        }
    }
}
