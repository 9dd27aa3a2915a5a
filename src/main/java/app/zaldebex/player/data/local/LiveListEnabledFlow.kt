package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Live player list toggle. Default on. */
internal fun Flow<Preferences>.mapLivePlayerListEnabled(): Flow<Boolean> =
    map { preferences -> preferences[booleanPreferencesKey("live_player_list_enabled")] ?: true }
