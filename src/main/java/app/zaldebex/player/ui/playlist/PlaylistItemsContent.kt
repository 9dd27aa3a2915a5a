/*
 * Renders one playlist entry for each lazy grid index, as a composable function object. It reads
 * the playlist at that index, works out whether it is active or activating, and builds the entry's
 * callbacks. Selecting, editing and deleting write into MutableState holders that the caller
 * passes in, so every entry shares them.
 */
package app.zaldebex.player.ui.playlist

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import app.zaldebex.player.data.local.Playlist

private class PlaylistItemsContent(
    private val items: List<Playlist>,
    private val activePlaylistId: Int?,
    private val initialFocusIndex: Int,
    private val initialFocusRequester: FocusRequester,
    private val onSelectPlaylist: (Playlist, (Boolean) -> Unit) -> Unit,
    private val onDeactivatePlaylist: () -> Unit,
    private val activatingPlaylistId: MutableState<Int?>,
    private val playlistBeingEdited: MutableState<Playlist?>,
    private val playlistBeingDeleted: MutableState<Playlist?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, so the grid's item count has to match the list size.
        val playlist = items[index]
        val isActive = activePlaylistId != null && playlist.id == activePlaylistId
        // A single shared activating id means at most one entry shows as activating at a time.
        val isActivating = activatingPlaylistId.value == playlist.id

        // The completion callback clears the activating id, whatever the Boolean result, while it
        // is still this playlist's, so a later select keeps its spinner until it reports back.
        val onSelect = remember(playlist, onSelectPlaylist) {
            {
                // This is set before the call, so a completion reported at once still finds this
                // id and clears it.
                activatingPlaylistId.value = playlist.id
                onSelectPlaylist(playlist) { if (activatingPlaylistId.value == playlist.id) activatingPlaylistId.value = null }
            }
        }
        val onEdit = remember(playlist) { { playlistBeingEdited.value = playlist } }
        val onDelete = remember(playlist) { { playlistBeingDeleted.value = playlist } }

        // Only the entry at initialFocusIndex gets the focus requester: with 0, only the first
        // entry does.
        ModernPlaylistEntry(
            playlist = playlist,
            isActive = isActive,
            isActivating = isActivating,
            focusRequester = if (index == initialFocusIndex) initialFocusRequester else null,
            onActivate = onSelect,
            onDeactivate = onDeactivatePlaylist,
            onEdit = onEdit,
            onDelete = onDelete
        )
    }
}
