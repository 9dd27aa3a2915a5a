package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow delegato che mappa le [Preferences] al valore del controllo genitori. */
class ParentalControlFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    /**
     * A new collector wraps the caller's collector on every collect, so each collection reads the
     * preferences independently and no state is shared.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ParentalControlFlowCollector(collector))
    }
}
