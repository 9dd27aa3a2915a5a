package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Live recent group toggle. Falls back to [LIVE_RECENT_GROUP_DEFAULT]. */
internal fun Flow<Preferences>.mapLiveRecentGroupEnabled(): Flow<Boolean> =
    map { preferences ->
        preferences[booleanPreferencesKey("live_recent_group_enabled")] ?: LIVE_RECENT_GROUP_DEFAULT
    }
