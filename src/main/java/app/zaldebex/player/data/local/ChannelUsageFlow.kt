/*
 * Maps each preferences snapshot to per-channel usage counts parsed from stored JSON with Gson,
 * falling back to an empty map.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Per-channel usage counts stored as JSON; empty when unset or unreadable. */
fun AppSettings.channelUsage(flow: Flow<Preferences>): Flow<Map<String, Int>> = flow.map { prefs ->
    runCatching {
        // An unset key parses as the empty object "{}", a stored JSON null becomes emptyMap, and a
        // parse error is caught by runCatching, so the flow keeps emitting.
        Gson().fromJson<Map<String, Int>>(
            prefs[channelUsageKey] ?: "{}", object : TypeToken<Map<String, Int>>() {}.type
        ) ?: emptyMap()
    }.getOrDefault(emptyMap())
}
