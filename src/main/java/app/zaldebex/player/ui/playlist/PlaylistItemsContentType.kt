package app.zaldebex.player.ui.playlist

import app.zaldebex.player.data.local.Playlist

private class PlaylistItemsContentType(
    private val items: List<Playlist>,
) : (Int) -> Any? {
    /**
     * Returns null for every index, so all rows share one content type, but still reads
     * items[index] so a stale index throws.
     */
    override fun invoke(index: Int): Any? {
        // Items share a single content type; the lookup only checks the index.
        items[index]
        return null
    }
}
