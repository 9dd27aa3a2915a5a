package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Live-stream container preference, stored under [AppSettings.LIVE_FORMAT_KEY].
 * Defaults to "ts" when nothing is saved.
 */
internal fun Flow<Preferences>.mapLiveFormat(): Flow<String> =
    map { preferences -> preferences[AppSettings.LIVE_FORMAT_KEY] ?: "ts" }
