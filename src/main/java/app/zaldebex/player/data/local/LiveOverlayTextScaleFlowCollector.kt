package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Collector che clampa il valore di scala dell'overlay live tra 0.9 e 1.3. */
class LiveOverlayTextScaleFlowCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stored values are clamped to 0.9–1.3, for example 2.0 becomes 1.3. A missing key gives
        // 1.0.
        val scale = value[AppSettings.LIVE_OVERLAY_TEXT_SCALE_KEY]?.coerceIn(0.9f, 1.3f) ?: 1.0f
        downstream.emit(scale)
    }
}
