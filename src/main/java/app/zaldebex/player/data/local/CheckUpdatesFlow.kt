package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Whether the app checks for updates. Defaults to enabled (true). */
fun checkUpdates(flow: Flow<Preferences>): Flow<Boolean> =
    flow.map { prefs -> prefs[AppSettings.CHECK_UPDATES_KEY] ?: true }
