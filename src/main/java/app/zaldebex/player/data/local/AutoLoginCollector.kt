/*
 * Reads the auto-login flag from each preferences snapshot and forwards it downstream, treating an
 * unset flag as enabled.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

internal class AutoLoginCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            (
                value[AppSettings.AUTO_LOGIN_KEY] ?: true
            )
        )
    }
}
