/*
 * Adapts a Preferences flow into a recency-map flow. Each collect wraps the downstream collector
 * in LiveCategoryRecencyCollector, so JSON parsing runs once per upstream snapshot.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LiveCategoryRecencyFlow(
    private val flow: Flow<Preferences>,
    private val settings: AppSettings,
) : Flow<Map<String, Long>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Long>>) =
        flow.collect(LiveCategoryRecencyCollector(collector, settings))
}
