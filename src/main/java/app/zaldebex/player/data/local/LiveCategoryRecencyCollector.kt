/*
 * Turns each Preferences snapshot into a String-to-Long map parsed from JSON stored under the
 * recency key, and forwards it downstream, one map per snapshot.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

internal class LiveCategoryRecencyCollector(
    private val collector: FlowCollector<Map<String, Long>>,
    private val settings: AppSettings,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Malformed stored JSON falls back to an empty map
        val map = runCatching {
            // A missing key is read as an empty JSON object, so before anything is stored the
            // emitted map is empty rather than an error.
            val json = value[AppSettings.LIVE_CATEGORY_RECENCY_KEY] ?: "{}"
            Gson().fromJson<Map<String, Long>>(json, object : TypeToken<Map<String, Long>>() {}.type)
                ?: emptyMap()
        }.getOrDefault(emptyMap())
        collector.emit(map)
    }
}
