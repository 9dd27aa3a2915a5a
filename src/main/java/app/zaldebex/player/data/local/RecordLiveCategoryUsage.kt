/*
 * Records one selection of a live category inside a preferences edit by updating two JSON maps.
 * The recency map holds the current time in milliseconds under the key "playlistId:categoryId" and
 * is written only when a playlist id is given. The usage map counts selections per category id
 * across all playlists. Each map is parsed, updated, sorted in descending order and trimmed before
 * it is written back.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import app.zaldebex.player.data.local.AppSettings.Companion.LIVE_CATEGORY_RECENCY_KEY
import app.zaldebex.player.data.local.AppSettings.Companion.LIVE_CATEGORY_USAGE_KEY

import com.google.gson.Gson

private suspend fun MutablePreferences.recordLiveCategoryUsage(
    playlistId: Int?,
    categoryId: String
) {
    val gson = Gson()

    if (playlistId != null) {
        // A missing key is parsed as "{}"; malformed JSON or a null result becomes an empty map,
        // so the edit does not fail.
        val recency = runCatching {
            gson.fromJson<Map<String, Long>>(
                this[LIVE_CATEGORY_RECENCY_KEY] ?: "{}",
                LiveCategoryRecentType().type
            ) ?: emptyMap()
        }.getOrElse { emptyMap() }.toMutableMap()
        recency["$playlistId:$categoryId"] = System.currentTimeMillis()

        // Only the 500 newest entries are kept, so when a 501st key is added the oldest timestamp
        // is dropped.
        this[LIVE_CATEGORY_RECENCY_KEY] =
            gson.toJson(recency.toList().sortedWith(LiveCategoryRecencyComparator()).take(500).toMap())
    }

    val usage = runCatching {
        gson.fromJson<Map<String, Int>>(
            this[LIVE_CATEGORY_USAGE_KEY] ?: "{}",
            LiveCategoryCurrentType().type
        ) ?: emptyMap()
    }.getOrElse { emptyMap() }.toMutableMap()

    usage[categoryId] = (usage[categoryId] ?: 0) + 1

    // Only the 100 highest counts are kept. The sort is stable and a new key is appended last, so
    // a new category with a count of 1 is dropped at once if 100 entries already exist.
    val top = usage.toList().sortedWith(LiveCategoryUsageComparator()).take(100).toMap()

    this[LIVE_CATEGORY_USAGE_KEY] = gson.toJson(top)
}
