/*
 * Binds one stream to the selection callback as a no-argument action, so choosing an item reports
 * that channel.
 */
package app.zaldebex.player.ui.channels

import app.zaldebex.player.data.model.LiveStream

/**
 * Reports [stream] as the selected channel.
 */
private class LiveChannelSelectAction(
    private val onChannelSelected: (LiveStream) -> Unit,
    private val stream: LiveStream
) : () -> Unit {
    override fun invoke() = onChannelSelected(stream)
}
