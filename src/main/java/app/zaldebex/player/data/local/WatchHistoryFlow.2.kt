package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts the preferences flow into watch-history lists; WatchHistoryCollector does the decoding
 * with settings.
 */
internal class WatchHistoryFlow(
    private val flow: Flow<Preferences>,
    private val settings: AppSettings,
) : Flow<List<WatchHistoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<WatchHistoryItem>>) =
        flow.collect(WatchHistoryCollector(collector, settings))
}
