/*
 * Asks the view model to load the live catalog count.
 */
package app.zaldebex.player

import app.zaldebex.player.ui.MainViewModel

internal suspend fun loadLiveCatalogCount(viewModel: MainViewModel) {
    viewModel.loadCatalogCount("live")
}
