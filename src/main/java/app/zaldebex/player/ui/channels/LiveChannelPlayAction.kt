/*
 * Binds one stream to the playback callback as a no-argument action that a click handler can
 * invoke.
 */
package app.zaldebex.player.ui.channels

import app.zaldebex.player.data.model.LiveStream

/**
 * Starts playback of [stream].
 */
private class LiveChannelPlayAction(
    private val onChannelPlay: (LiveStream) -> Unit,
    private val stream: LiveStream
) : () -> Unit {
    override fun invoke() = onChannelPlay(stream)
}
