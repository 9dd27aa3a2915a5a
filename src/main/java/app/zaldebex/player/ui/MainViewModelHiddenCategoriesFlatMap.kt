/*
 * Emits the hidden categories of the playlist with this id from the DAO, or a single empty list
 * when the id or the DAO is null.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.PlaylistDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Any?>.hiddenCategoriesFlatMap(id: Int?, model: MainViewModel) {
    val flow: Flow<Any?> = if (id != null) {
        val dao = model.playlistDao
        if (dao != null) {
            dao.getHiddenCategories(id)
        } else {
            flowOf(emptyList<String>())
        }
    } else {
        flowOf(emptyList<String>())
    }
    // emitAll forwards each value until that flow completes.
    emitAll(flow)
}
