package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow delegato che mappa le [Preferences] alla mappa d'uso delle categorie live. */
class LiveCategoryUsageFlow(
    private val upstream: Flow<Preferences>,
    private val settings: AppSettings
) : Flow<Map<String, Int>> {
    /**
     * The settings instance is passed to each new collector so the mapping shares the same
     * configuration.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        upstream.collect(LiveCategoryUsageFlowCollector(collector, settings))
    }
}
