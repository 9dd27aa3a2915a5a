package app.zaldebex.player.ui

import app.zaldebex.player.data.model.LiveStream

/** Sink: stores the list and updates the availability flag. */
internal class CatchupStreamsApply(
    private val model: MainViewModel,
    private val result: List<LiveStream>,
) {
    fun run() {
        model.catchupStreams      = result
        // The flag always mirrors the stored list, so an empty result hides catch-up availability.
        model.hasCatchupAvailable = result.isNotEmpty()
    }
}
