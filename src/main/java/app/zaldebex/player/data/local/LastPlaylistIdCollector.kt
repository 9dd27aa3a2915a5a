/*
 * Forwards the stored last playlist id from each preferences snapshot; unlike the other settings
 * here, it has no default.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

internal class LastPlaylistIdCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Int?>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when no id has been saved.
        collector.emit(
            (
                value[AppSettings.LAST_PLAYLIST_ID]
            )
        )
    }
}
