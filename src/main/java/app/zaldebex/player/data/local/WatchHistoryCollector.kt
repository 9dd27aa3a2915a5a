/*
 * Turns each DataStore Preferences snapshot into the watch history list by parsing the JSON stored
 * under AppSettings.WATCH_HISTORY_KEY with Gson. A missing key, a null parse result or any parse
 * failure emits an empty list instead of throwing.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import com.google.gson.Gson
import kotlinx.coroutines.flow.FlowCollector

internal class WatchHistoryCollector(
    private val downstream: FlowCollector<List<WatchHistoryItem>>,
    private val settings: AppSettings,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[AppSettings.WATCH_HISTORY_KEY]
        downstream.emit(
            if (json == null) emptyList()
            else runCatching { Gson().fromJson<List<WatchHistoryItem>>(json, WatchHistoryTypeToken().type) ?: emptyList() }
                .getOrDefault(emptyList())
        )
    }
}
