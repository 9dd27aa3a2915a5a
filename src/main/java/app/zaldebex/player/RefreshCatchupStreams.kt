/*
 * Starts the view model's catch-up stream fetch from a coroutine.
 */
package app.zaldebex.player

import app.zaldebex.player.ui.MainViewModel

internal suspend fun refreshCatchupStreams(viewModel: MainViewModel) {
    viewModel.fetchCatchupStreams()
}
