/*
 * One watch-history entry: URL, title, image, position and duration in ms, update time, and
 * optional series, episode and playlist ids.
 */
package app.zaldebex.player.data.local

data class WatchHistoryItem(
    val url: String,
    val title: String,
    val imageUrl: String?,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val seriesId: Int? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val playlistId: Int? = null
)
