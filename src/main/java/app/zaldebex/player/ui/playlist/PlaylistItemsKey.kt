/*
 * Builds each grid index's key by passing the index and its playlist to the given key function.
 */
package app.zaldebex.player.ui.playlist

import app.zaldebex.player.data.local.Playlist

private class PlaylistItemsKey(
    private val key: (index: Int, item: Playlist) -> Any,
    private val items: List<Playlist>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
