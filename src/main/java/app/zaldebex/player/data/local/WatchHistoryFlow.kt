/*
 * Exposes stored watch history as flows: watchHistory decodes each preferences snapshot into an
 * untyped list, while WatchHistoryFlow passes each snapshot to a WatchHistoryCollector built from
 * the downstream collector and settings.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/** The watch history stored as JSON; empty when unset or unreadable. */
fun watchHistory(flow: Flow<Preferences>): Flow<List<Any>> = flow.map {
    val json = it[AppSettings.WATCH_HISTORY_KEY]
    // An unset key skips Gson entirely; malformed JSON is caught, so the flow emits an empty list
    // instead of failing.
    if (json == null) emptyList() else runCatching {
        Gson().fromJson<List<Any>>(json, object : TypeToken<List<Any>>() {}.type) ?: emptyList()
    }.getOrDefault(emptyList())
}

internal class WatchHistoryFlow(
    private val flow: Flow<Preferences>,
    private val settings: AppSettings,
) : Flow<List<WatchHistoryItem>> {
    /**
     * Each collect call starts its own collection of the upstream preferences flow.
     */
    override suspend fun collect(collector: FlowCollector<List<WatchHistoryItem>>) =
        flow.collect(WatchHistoryCollector(collector, settings))
}
