/*
 * Returns how many distinct ids the repository's scan of the live, vod or series catalog yields
 * for these credentials, or null for any other kind string.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.repository.XtreamRepository

internal suspend fun countCatalog(kind: String, xtreamRepo: XtreamRepository, user: String, pass: String): Int? = when (kind) {
    // Dedupe by the provider id.
    "live" -> buildSet { xtreamRepo.scanLiveStreams(user, pass) { add(it.streamId) } }.size
    "vod" -> buildSet { xtreamRepo.scanVodStreams(user, pass) { add(it.streamId) } }.size
    "series" -> buildSet { xtreamRepo.scanSeries(user, pass) { add(it.seriesId) } }.size
    else -> null
}
