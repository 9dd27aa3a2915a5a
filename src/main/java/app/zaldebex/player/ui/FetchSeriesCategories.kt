package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Category

/**
 * Suspend wrapper for fetching series categories. Returns an empty list when
 * the repository isn't available or returns no result.
 */
suspend fun fetchSeriesCategories(model: MainViewModel): List<Category> {
    // A missing repository returns an empty list without any network call.
    val repo = model.repository ?: return emptyList()
    return repo.getSeriesCategories(model.username, model.password) ?: emptyList()
}
