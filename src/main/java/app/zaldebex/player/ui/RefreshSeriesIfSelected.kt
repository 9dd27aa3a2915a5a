/*
 * Refetches series for category "-1" only when this playlist is current and that category is
 * selected.
 */
package app.zaldebex.player.ui

internal fun MainViewModel.refreshSeriesIfSelected(playlistId: Int) {
    if (currentPlaylistId.value == playlistId && selectedSeriesCategoryId == "-1") {
        fetchSeries("-1")
    }
}
