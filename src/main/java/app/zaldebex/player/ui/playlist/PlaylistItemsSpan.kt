/*
 * Adapts a per-playlist span function to the grid's index-based span lambda by looking up the
 * playlist at that index.
 */
package app.zaldebex.player.ui.playlist

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import app.zaldebex.player.data.local.Playlist

private class PlaylistItemsSpan(
    private val span: LazyGridItemSpanScope.(index: Int, item: Playlist) -> GridItemSpan,
    private val items: List<Playlist>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, index, items[index])
}
