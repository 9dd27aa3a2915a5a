/*
 * Asks the view model to load the series catalog count.
 */
package app.zaldebex.player

import app.zaldebex.player.ui.MainViewModel

internal suspend fun loadSeriesCatalogCount(viewModel: MainViewModel) {
    viewModel.loadCatalogCount("series")
}
