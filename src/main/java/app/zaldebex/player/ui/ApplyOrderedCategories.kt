/*
 * Publishes the ordered live, VOD and series category lists to the model only if its current
 * playlist id still equals pId, so results computed for a replaced playlist are discarded.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Category

/** Sink: applies results only if the current playlist is still [pId]. */
internal class ApplyOrderedCategories(
    private val model: MainViewModel,
    private val pId: Int,
    private val orderedLive: List<Category>,
    private val orderedVod: List<Category>,
    private val orderedSeries: List<Category>,
) {
    fun run() {
        if (model.currentPlaylistId.value == pId) {
            model.categories       = orderedLive
            model.vodCategories    = orderedVod
            model.seriesCategories = orderedSeries
        }
    }
}
