package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Preferred subtitle setting. Unset ⇒ "off". */
fun preferredSubtitle(flow: Flow<Preferences>): Flow<String> =
    flow.map { prefs -> prefs[AppSettings.PREFERRED_SUBTITLE_KEY] ?: "off" }
