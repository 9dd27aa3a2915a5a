/*
 * Exposes a Preferences flow as a Boolean flow by wrapping each downstream collector in
 * ShowContinueWatchingCollector, giving one flag value per upstream snapshot.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShowContinueWatchingFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(ShowContinueWatchingCollector(collector))
}
