/*
 * Gives the current playlist's managed id, or null when the playlist, DAO or row is missing.
 */
package app.zaldebex.player.ui

internal suspend fun syncManagedPlaylistsActiveManagedId(model: MainViewModel): String? {
    val playlistId = model.currentPlaylistId.value ?: return null
    val dao = model.playlistDao ?: return null
    return dao.getPlaylistById(playlistId)?.managedPlaylistId
}
