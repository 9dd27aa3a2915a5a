package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram

/**
 * Fetches the "simple data table" EPG for the channel; empty when there is no
 * repository or no listing.
 */
internal suspend fun MainViewModel.fetchDataTableEpg(streamId: Int): List<EpgProgram> {
    // Without a repository no request is made and the caller gets an empty list.
    val repo = repository ?: return emptyList()
    // A null response and a null listing both collapse to empty, so callers can't tell them apart.
    return repo.getSimpleDataTable(username, password, streamId)?.epgListings ?: emptyList()
}
