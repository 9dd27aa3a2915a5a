/*
 * Forwards whether a playlist choice has been recorded, reading it from each preferences snapshot
 * and defaulting to false when unset.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

internal class PlaylistChoiceMadeCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            (
                value[AppSettings.PLAYLIST_CHOICE_MADE_KEY] ?: false
            )
        )
    }
}
