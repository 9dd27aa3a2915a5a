/*
 * Applies fetched EPG entries to the view model only if the playlist and category are unchanged
 * since the request.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram

internal class EpgMapUpdate(
    private val viewModel: MainViewModel,
    private val playlistAtRequest: Int?,
    private val categoryId: String?,
    private val epgEntries: List<Pair<Int, EpgProgram?>>,
) {
    operator fun invoke() {
        if (viewModel.currentPlaylistId.value == playlistAtRequest && viewModel.selectedLiveCategoryId == categoryId) {
            // Null programmes are dropped, and a repeated stream id keeps its last programme.
            viewModel.currentEpgMap = epgEntries.mapNotNull { (id, program) -> program?.let { id to it } }.toMap()
        }
    }
}
