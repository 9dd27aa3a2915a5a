/*
 * Forwards MainViewModel's playlist save, playlist delete and category-order writes, each passing
 * its arguments straight to a top-level helper or to the model.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.model.Category

/** Playlist and category writes of [MainViewModel], done by the ui/ helpers. */
internal object PlaylistPersistenceImpl {
    /**
     * Returns whatever savePlaylist returns; unlike the call in playlistToActivate, it passes no
     * live stream proxy base URL.
     */
    suspend fun saveOrUpdatePlaylist(
        model: MainViewModel,
        managedPlaylistId: String?,
        host: String,
        username: String,
        password: String,
        name: String,
        expirationMillis: Long?,
        activate: Boolean,
    ): Int? = savePlaylist(model, managedPlaylistId, host, username, password, name, expirationMillis, activate)

    suspend fun deletePlaylistRecords(model: MainViewModel, playlist: Playlist) = deletePlaylistAndOrphans(model, playlist)

    /**
     * The model is both the receiver and the last argument of applyMovedCategories.
     */
    fun applyCategoryOrder(model: MainViewModel, playlistId: Int, type: String, newList: List<Category>) =
        model.applyMovedCategories(playlistId, type, newList, model)
}
