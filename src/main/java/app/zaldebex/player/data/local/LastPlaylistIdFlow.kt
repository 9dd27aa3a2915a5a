/*
 * Exposes the last playlist id as a flow of nullable ints by wrapping each upstream collection in
 * LastPlaylistIdCollector.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

internal class LastPlaylistIdFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<Int?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int?>) {
        upstream.collect(LastPlaylistIdCollector(collector))
    }
}
