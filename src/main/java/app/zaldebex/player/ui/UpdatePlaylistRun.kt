/*
 * Applies edits to a non-managed playlist: blank inputs keep stored values and the name is
 * uppercased. The copy is saved on the IO dispatcher, and only the currently active playlist logs
 * in again, with that login's result sent to onResult.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.Playlist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.updatePlaylistRun(
    playlist: Playlist,
    onResult: (Boolean) -> Unit,
    hostInput: String,
    name: String,
    userInput: String,
    passInput: String,
) {
    // Managed playlists are rejected before any save and report false.
    if (playlist.managedPlaylistId != null) { onResult(false); return }
    val host = hostInput.trim().ifBlank { playlist.host }
    if (!host.startsWith("http")) { setError("Invalid Host URL"); onResult(false); return }
    val finalName    = name.trim().ifBlank { playlist.name }.uppercase()
    val finalUser    = userInput.trim().ifBlank { playlist.user }
    val finalPass    = passInput.trim().ifBlank { playlist.pass }
    val updated = playlist.copy(name = finalName, host = host, user = finalUser, pass = finalPass)
    withContext(Dispatchers.IO) { savePlaylist(updated) }
    // An inactive playlist counts as updated once it is saved.
    if (currentPlaylistId.value != playlist.id) { onResult(true); return }
    val success = loginInternal(
        updated.name, updated.host, updated.user, updated.pass, updated.liveStreamProxyBaseUrl
    )
    onResult(success)
}
