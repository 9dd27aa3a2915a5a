/*
 * Maps each Preferences snapshot to the top-documentaries flag and forwards it downstream; a key
 * that was never written reads as false.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ShowTopDocumentariesCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.SHOW_TOP_DOCUMENTARIES_KEY] ?: false)
    }
}
