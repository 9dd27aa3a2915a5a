/*
 * Publishes a computed list of live streams as the view model's top channels.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.LiveStream

internal class TopChannelsUpdate(
    private val viewModel: MainViewModel,
    private val result: List<LiveStream>,
) {
    fun run() {
        viewModel.setTopChannels(result)
    }
}
