/*
 * Creates or updates a stored playlist, matching it first by managed id and then by host and
 * credentials, and can make it the last used playlist. The result is the matched or newly inserted
 * row's id, or null when the DAO is missing or the insert fails.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.Playlist

suspend fun savePlaylist(
    model: MainViewModel,
    managedPlaylistId: String?,
    host: String,
    username: String,
    password: String,
    name: String,
    expirationMillis: Long?,
    activate: Boolean,
    liveStreamProxyBaseUrl: String? = null,
): Int? {
    // 1. Try to find by managed ID first
    var existing = if (managedPlaylistId != null) {
        model.playlistDao?.getPlaylistByManagedId(managedPlaylistId)
    } else {
        null
    }

    // 2. If not found by ID, try by credentials
    if (existing == null) {
        existing = model.playlistDao?.getPlaylistByCredentials(host, username, password)
    }

    // On update the name is always overwritten, but a null proxy URL or expiration keeps the
    // stored value.
    val finalId: Int?
    
    if (existing != null) {
        // Update existing
        model.playlistDao?.insertPlaylist(
            existing.copy(
                name = name,
                liveStreamProxyBaseUrl = liveStreamProxyBaseUrl ?: existing.liveStreamProxyBaseUrl,
                expiresAtMillis = expirationMillis ?: existing.expiresAtMillis
            )
        )
        // Use existing ID
        finalId = existing.id
    } else {
        // Insert new; -1 means the insert failed
        finalId = model.playlistDao?.insertPlaylist(
            Playlist(
                name = name,
                host = host,
                user = username,
                pass = password,
                managedPlaylistId = managedPlaylistId,
                liveStreamProxyBaseUrl = liveStreamProxyBaseUrl,
                expiresAtMillis = expirationMillis
            )
        )?.takeIf { it != -1L }?.toInt()
    }

    // When no id was obtained, the last playlist setting stays unchanged.
    if (activate && finalId != null) {
        model.appSettings?.setLastPlaylistId(finalId)
    }

    return finalId
}

/**
 * Writes an already built playlist through the DAO's update call, with no lookup or activation.
 */
internal suspend fun MainViewModel.savePlaylist(updated: Playlist) { playlistDao?.updatePlaylist(updated) }
