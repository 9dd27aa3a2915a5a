/*
 * Exposes a Preferences flow as a Boolean flow by wrapping each downstream collector in
 * ShowRecentMoviesCollector, giving one flag per upstream snapshot.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShowRecentMoviesFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(ShowRecentMoviesCollector(collector))
}
