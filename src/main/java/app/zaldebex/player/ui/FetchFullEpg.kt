package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram

/**
 * Fetches the full EPG for the channel; empty when there is no repository or
 * no listing.
 */
internal suspend fun MainViewModel.fetchFullEpg(streamId: Int): List<EpgProgram> {
    // Missing repository yields empty, same as an empty listing.
    val repo = repository ?: return emptyList()
    // Null response or null listings both become an empty list.
    return repo.getFullEpg(username, password, streamId)?.epgListings ?: emptyList()
}
