package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Which media engine plays streams. Defaults to "system". */
fun playerEngine(flow: Flow<Preferences>): Flow<String> =
    flow.map { prefs -> prefs[AppSettings.PLAYER_ENGINE_KEY] ?: "system" }
