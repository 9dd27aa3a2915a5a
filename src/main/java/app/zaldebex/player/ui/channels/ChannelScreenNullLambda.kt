package app.zaldebex.player.ui.channels

import app.zaldebex.player.data.model.LiveStream

/**
 * Maps any stream to null.
 */
private object ChannelScreenNullLambda : (LiveStream) -> Nothing? {
    /**
     * The return type Nothing? means null is the only value this can yield, whatever stream is
     * passed.
     */
    override fun invoke(it: LiveStream): Nothing? = null
}
