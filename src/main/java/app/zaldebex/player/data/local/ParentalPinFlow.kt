package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow delegato che mappa le [Preferences] al valore del PIN genitori. */
class ParentalPinFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    /**
     * Each collection maps every upstream snapshot to one PIN string, including snapshots without
     * the key.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ParentalPinFlowCollector(collector))
    }
}
