/*
 * Syncs managed playlists into local storage and picks which one, if any, to activate at login.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.utils.ManagedPlaylistResult
import kotlinx.coroutines.flow.first

/**
 * Stores the synced managed playlists, then returns the stored one that
 * [managedPlaylistToAutoActivate] picks for login, or null.
 */
internal suspend fun ManagedPlaylistResult.Success.playlistToActivate(
    model: MainViewModel,
    shouldReconcile: Boolean,
    unlockedIds: Set<String>,
): Playlist? {
    // Read before the saves below, so ids added by this sync still count as new: unlocked {a, b}
    // with stored {a} gives newIds {b}.
    val knownIds = model.playlistDao.getManagedPlaylistIds().toSet()
    playlists.forEach {
        // Saved with activate false. A blank name becomes "PLAYLIST" and every name is uppercased;
        // only the host is trimmed.
        savePlaylist(model, it.id, it.host.trim(), it.username, it.password, it.name.ifBlank { "PLAYLIST" }.uppercase(), it.expiresAtMillis, false, it.liveStreamProxyBaseUrl)
    }
    // remoteIds keeps the list order of auto-activate entries, and a reconcile run always passes
    // hasActivePlaylist false, whatever currentPlaylistId holds.
    val targetId = managedPlaylistToAutoActivate(
        remoteIds = playlists.filter { it.autoActivate }.map { it.id },
        newIds = unlockedIds - knownIds,
        hasActivePlaylist = !shouldReconcile && model.currentPlaylistId.value != null,
        choiceMade = model.appSettings.playlistChoiceMade.first(),
    ) ?: return null
    return model.playlistDao.getPlaylistByManagedId(targetId)
}
