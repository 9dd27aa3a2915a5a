package app.zaldebex.player.ui

import app.zaldebex.player.data.local.Playlist

/**
 * Suspend wrapper: deletes a single playlist row, then removes the
 * favorites that are no longer referenced by any playlist.
 * Does nothing when no DAO is available.
 */
suspend fun deletePlaylistAndOrphans(model: MainViewModel, playlist: Playlist) {
    // Without a DAO, nothing is deleted and no error is raised.
    val playlistDao = model.playlistDao ?: run {
        return
    }
    playlistDao.deletePlaylist(playlist)
    // This runs after the playlist delete so favorites that only it referenced count as orphans.
    playlistDao.deleteOrphanFavorites()
}
