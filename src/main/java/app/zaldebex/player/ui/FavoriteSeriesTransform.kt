/*
 * Emits the favorite media of type "series" for a playlist as a flow, or one empty list when there
 * is no id or DAO.
 */
package app.zaldebex.player.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Any?>.favoriteSeriesTransform(
    model: MainViewModel,
    pid: Int?,
) {
    if (pid != null) {
        emitAll(model.playlistDao?.getFavoriteMedia(pid, "series") ?: flowOf(emptyList()))
    } else {
        emitAll(flowOf(emptyList<Any?>()))
    }
}
