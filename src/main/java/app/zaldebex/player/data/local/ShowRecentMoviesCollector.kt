/*
 * Maps each Preferences snapshot to the recent-movies flag and forwards it downstream; a key that
 * was never written reads as false.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ShowRecentMoviesCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.SHOW_RECENT_MOVIES_KEY] ?: false)
    }
}
