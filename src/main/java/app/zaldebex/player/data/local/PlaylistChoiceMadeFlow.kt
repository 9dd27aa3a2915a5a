/*
 * Turns a preferences flow into the playlist-choice flag through PlaylistChoiceMadeCollector;
 * repeated snapshots give repeated values, with no deduplication.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

internal class PlaylistChoiceMadeFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(PlaylistChoiceMadeCollector(collector))
    }
}
