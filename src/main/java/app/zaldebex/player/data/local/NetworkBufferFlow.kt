/*
 * Maps a preferences flow to the network buffer setting by routing every upstream emission through
 * NetworkBufferCollector.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

internal class NetworkBufferFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(NetworkBufferCollector(collector))
    }
}
