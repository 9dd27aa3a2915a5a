/*
 * Downloads the managed playlists for a PIN and reconciles local state with the result. A failure
 * goes to onFailure. On success it reads the active playlist's managed id on the IO dispatcher,
 * decides whether that playlist is no longer unlocked, and picks a playlist to activate. It then
 * clears the session if needed, records the locked count and logs into the chosen playlist.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.ManagedPlaylistResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncManagedPlaylists(
    activationManager: ActivationManager,
    pin: String?,
    onFailure: (String) -> Unit,
    model: MainViewModel
) {
    when (val result = activationManager.downloadManagedPlaylists(pin)) {
        is ManagedPlaylistResult.Failure -> onFailure(result.message)
        is ManagedPlaylistResult.Success -> {
            val activeManagedId = withContext(Dispatchers.IO) {
                syncManagedPlaylistsActiveManagedId(model)
            }
            val unlockedIds = result.playlists.map { it.id }.toSet()
            // For example, active id "a" with unlocked {"b"} reconciles, while a null active id
            // (no current playlist, or one that is not managed) never does.
            val shouldReconcile =
                activeManagedId != null && !unlockedIds.contains(activeManagedId)

            val playlistToActivate =
                withContext(Dispatchers.IO) {
                    result.playlistToActivate(model, shouldReconcile, unlockedIds)
                }

            if (shouldReconcile) {
                model.appSettings?.clearLastPlaylistId()
                model.clearActiveSession()
            }

            model.managedLockedPlaylistCount = result.lockedPlaylistIds.size

            playlistToActivate?.let {
                model.loginInternal(
                    it.name,
                    it.host,
                    it.user,
                    it.pass,
                    it.liveStreamProxyBaseUrl,
                    it.managedPlaylistId
                )
            }
        }
    }
}
