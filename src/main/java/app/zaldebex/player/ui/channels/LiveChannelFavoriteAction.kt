/*
 * Binds one stream to the favorite-toggle callback as a no-argument action that a button can fire
 * directly.
 */
package app.zaldebex.player.ui.channels

import app.zaldebex.player.data.model.LiveStream

/**
 * Toggles [stream] as a favorite.
 */
private class LiveChannelFavoriteAction(
    private val onToggleFavorite: (LiveStream) -> Unit,
    private val stream: LiveStream
) : () -> Unit {
    override fun invoke() = onToggleFavorite(stream)
}
