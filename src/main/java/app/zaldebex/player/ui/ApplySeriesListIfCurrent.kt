/*
 * Puts cached series into the list only when the playlist and series category still match the ones
 * given.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Series

private fun MainViewModel.applySeriesListIfCurrent(
    playlistId: Int?,
    seriesCategoryId: String?,
    cached: List<Series>,
) {
    if (
        currentPlaylistId.value == playlistId &&
        selectedSeriesCategoryId == seriesCategoryId
    ) {
        seriesList = cached
    }
    // Runs even when a stale list is dropped, so loading always ends.
    isLoading = false
}
