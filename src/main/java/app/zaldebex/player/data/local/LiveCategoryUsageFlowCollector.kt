/*
 * Turns each preferences snapshot into a category usage map by parsing its stored JSON text, then
 * forwards it downstream; a missing key, malformed JSON or a null parse result all yield an empty
 * map.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

/** Collector che converte la stringa JSON nell'utilizzo per categoria. */
class LiveCategoryUsageFlowCollector(
    private val downstream: FlowCollector<Map<String, Int>>,
    private val settings: AppSettings
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val usage = runCatching {
            val gson = Gson()
            val json = value[AppSettings.LIVE_CATEGORY_USAGE_KEY] ?: "{}"
            // The anonymous subclass keeps the generic Map type that Gson needs at runtime.
            val token = object : TypeToken<Map<String, Int>>() {}
            gson.fromJson<Map<String, Int>>(json, token.type) ?: emptyMap()
        }.getOrDefault(emptyMap())
        downstream.emit(usage)
    }
}
