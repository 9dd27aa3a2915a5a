/*
 * Refetches VOD streams for category "-1" only when this playlist is current and that category is
 * selected.
 */
package app.zaldebex.player.ui

internal fun MainViewModel.refreshVodIfSelected(playlistId: Int) {
    if (currentPlaylistId.value == playlistId && selectedVodCategoryId == "-1") {
        fetchVodStreams("-1")
    }
}
