package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow delegato che mappa le [Preferences] al valore del DNS desiderato. */
class DnsFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    /**
     * Every preferences snapshot from upstream produces exactly one DNS value for the collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DnsFlowCollector(collector))
    }
}
