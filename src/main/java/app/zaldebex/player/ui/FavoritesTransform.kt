/*
 * Emits a playlist's favorite channels, re-sorted by FavoritesCombiner whenever the favorites or
 * the channel usage counts change. A missing DAO or settings supplies an empty list or map
 * instead.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.FavoriteChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Any?>.favoritesTransform(
    model: MainViewModel,
    pid: Int?,
) {
    if (pid != null) {
        // combine waits until both flows have emitted once, then re-runs the combiner on each new
        // value from either flow.
        emitAll(
            combine(
                model.playlistDao?.getFavorites(pid) ?: flowOf(emptyList()),
                model.appSettings?.channelUsage ?: flowOf(emptyMap()),
                FavoritesCombiner(pid = pid),
            ),
        )
    } else {
        // Without a playlist id nothing is queried, and collectors get a single empty list.
        emitAll(flowOf(emptyList<Any?>()))
    }
}

/** Orders the favorites of playlist [pid] by their usage count, then by name. */
internal fun FavoritesCombiner(pid: Int): suspend (List<FavoriteChannel>, Map<String, Int>) -> List<FavoriteChannel> =
    { favorites, usage -> sortFavoritesByCount(favorites, usage, pid) }
