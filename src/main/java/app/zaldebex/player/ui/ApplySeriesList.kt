package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Series

/**
 * Unlike applySeriesListIfCurrent, this leaves isLoading set; the caller must clear it.
 */
private fun MainViewModel.applySeriesList(
    playlistId: Int?,
    seriesCategoryId: String?,
    result: List<Series>,
) {
    // Only apply the result if the playlist and category are still the
    // ones it was fetched for.
    if (
        currentPlaylistId.value == playlistId &&
        selectedSeriesCategoryId == seriesCategoryId
    ) {
        seriesList = result
    }
}
