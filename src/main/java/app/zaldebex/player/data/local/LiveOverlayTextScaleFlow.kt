package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow delegato che mappa le [Preferences] al fattore di scala dell'overlay live. */
class LiveOverlayTextScaleFlow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    /**
     * Each collection wraps the caller's collector, so every preferences change emits one scale
     * value.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(LiveOverlayTextScaleFlowCollector(collector))
    }
}
