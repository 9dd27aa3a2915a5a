/*
 * Binds one stream to the focus callback as a no-argument action, so a focus event can report that
 * channel.
 */
package app.zaldebex.player.ui.channels

import app.zaldebex.player.data.model.LiveStream

/**
 * Reports [stream] as the focused channel.
 */
private class LiveChannelFocusAction(
    private val onChannelFocused: (LiveStream) -> Unit,
    private val stream: LiveStream
) : () -> Unit {
    override fun invoke() = onChannelFocused(stream)
}
