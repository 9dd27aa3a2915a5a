/*
 * Maps each Preferences snapshot to the continue-watching flag and forwards it; an unset key reads
 * as true, unlike the other flags here.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ShowContinueWatchingCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.SHOW_CONTINUE_WATCHING_KEY] ?: true)
    }
}
