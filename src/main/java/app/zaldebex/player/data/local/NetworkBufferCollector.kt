/*
 * Forwards the network buffer setting from each preferences snapshot as a string, using "medium"
 * when nothing is stored.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

internal class NetworkBufferCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            (
                value[AppSettings.NETWORK_BUFFER_KEY] ?: "medium"
            )
        )
    }
}
