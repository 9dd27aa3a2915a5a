/*
 * Wraps a preferences flow so that each collection yields the auto-login flag through
 * AutoLoginCollector, one value per snapshot.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

internal class AutoLoginFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(AutoLoginCollector(collector))
    }
}
