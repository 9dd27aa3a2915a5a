/*
 * Installs freshly loaded streams and ends loading when the playlist and category still match the
 * request.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.LiveStream

internal class StreamsResultApply(
    private val viewModel: MainViewModel,
    private val playlistAtRequest: Int?,
    private val categoryId: String?,
    private val result: List<LiveStream>,
) {
    operator fun invoke() {
        if (viewModel.currentPlaylistId.value == playlistAtRequest && viewModel.selectedLiveCategoryId == categoryId) {
            viewModel.streams = result
            // The EPG map is reset because its entries were keyed to the previous stream list.
            viewModel.currentEpgMap = emptyMap()
            viewModel.isLoading = false
        }
    }
}
