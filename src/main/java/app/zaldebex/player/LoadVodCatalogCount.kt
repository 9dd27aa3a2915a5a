/*
 * Asks the view model to load the VOD catalog count.
 */
package app.zaldebex.player

import app.zaldebex.player.ui.MainViewModel

internal suspend fun loadVodCatalogCount(viewModel: MainViewModel) {
    viewModel.loadCatalogCount("vod")
}
