package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Category

/** Sink: publishes the resolved list to [MainViewModel.categories]. */
internal class CategoriesApply(
    private val model: MainViewModel,
    private val cats: List<Category>,
) {
    fun run() {
        // Replaces the whole list, with no check of the current playlist.
        model.categories = cats
    }
}
