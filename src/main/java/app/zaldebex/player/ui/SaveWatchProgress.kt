/*
 * Records playback progress for a stream in the app settings, tagged with the model's current
 * series, season, episode and playlist.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.WatchHistoryItem

suspend fun saveWatchProgress(
    model: MainViewModel,
    positionMs: Long,
    durationMs: Long,
    url: String,
    title: String,
    image: String?,
) {
    // Near the end (last two minutes or last 10%) the position is reset to 0
    val shouldResume = positionMs < durationMs - 120_000 && (positionMs * 10) < (durationMs * 9)
    // For a 3,600,000 ms item, the position must be below 3,480,000 ms and below 3,240,000 ms to
    // resume, so anything from minute 54 on saves as 0.
    model.appSettings?.saveWatchProgress(
        WatchHistoryItem(
            url = url,
            title = title,
            imageUrl = image,
            positionMs = if (shouldResume) positionMs else 0,
            durationMs = durationMs,
            updatedAt = System.currentTimeMillis(),
            seriesId = model.playbackSeriesId,
            seasonNumber = model.playbackSeasonNumber,
            episodeNumber = model.playbackEpisodeNumber,
            playlistId = model.currentPlaylistId.value,
        ),
    )
}
