package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Category

/**
 * Suspend wrapper for fetching live categories. Returns an empty list when
 * the repository isn't available or returns no result.
 */
suspend fun fetchLiveCategories(model: MainViewModel): List<Category> {
    // A missing repository returns an empty list without any network call.
    val repo = model.repository ?: return emptyList()
    return repo.getCategories(model.username, model.password) ?: emptyList()
}
