/*
 * Starts the live, VOD and series category requests concurrently in the given scope and returns
 * them as a live, VOD, series triple once all three finish.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fetches live, VOD and series categories in parallel. */
internal class AllCategoriesFetch(private val model: MainViewModel) {
    suspend fun run(scope: CoroutineScope): Triple<List<Category>, List<Category>, List<Category>> {
        val liveDef   = scope.async { fetchLiveCategories(model) }
        // With no repository, the VOD list is empty instead of null.
        val vodDef    = scope.async { model.repository?.getVodCategories(model.username, model.password) ?: emptyList() }
        val seriesDef = scope.async { fetchSeriesCategories(model) }
        // Awaits each request in turn, and the await of any failed request rethrows its exception.
        return Triple(liveDef.await(), vodDef.await(), seriesDef.await())
    }
}
