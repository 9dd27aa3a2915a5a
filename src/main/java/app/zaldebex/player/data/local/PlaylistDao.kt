/*
 * Declares the Room queries for saved playlists and for the rows tied to a playlist by its id:
 * favourite channels, favourite media keyed by content id and media type, cached guide entries,
 * hidden categories and cached categories with a display order. Methods that return Flow re-emit
 * whenever the tables they read change, and suspend methods run once. A few default methods chain
 * these queries: the toggles check for a row and then insert or delete it, the orphan cleanup runs
 * two deletes, and the category replace deletes before it inserts.
 */
package app.zaldebex.player.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    /**
     * Highest id comes first, and the Flow emits again after any change to playlists.
     */
    @Query("SELECT * FROM playlists ORDER BY id DESC")
    fun getAllPlaylists(): Flow<List<Playlist>>

    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun getPlaylistById(id: Int): Playlist?

    @Query("SELECT * FROM playlists WHERE managedPlaylistId = :managedPlaylistId LIMIT 1")
    suspend fun getPlaylistByManagedId(managedPlaylistId: String): Playlist?

    @Query("SELECT managedPlaylistId FROM playlists WHERE managedPlaylistId IS NOT NULL")
    suspend fun getManagedPlaylistIds(): List<String>

    @Query("DELETE FROM playlists WHERE managedPlaylistId = :managedPlaylistId")
    suspend fun deletePlaylistByManagedId(managedPlaylistId: String)

    /**
     * All three values must match, so the same host with a different username counts as a
     * different playlist.
     */
    @Query("SELECT * FROM playlists WHERE host = :host AND username = :user AND password = :pass LIMIT 1")
    suspend fun getPlaylistByCredentials(host: String, user: String, pass: String): Playlist?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylist(playlist: Playlist): Long

    @Update
    suspend fun updatePlaylist(playlist: Playlist)

    @Delete
    suspend fun deletePlaylist(playlist: Playlist)

    @Query("SELECT * FROM favorites WHERE playlistId = :playlistId ORDER BY title ASC")
    fun getFavorites(playlistId: Int): Flow<List<FavoriteChannel>>

    /**
     * This is the observable form for UI state; isFavoriteNow below is the one-shot read the
     * toggle needs.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE streamId = :streamId AND playlistId = :playlistId)")
    fun isFavorite(streamId: Int, playlistId: Int): Flow<Boolean>

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE streamId = :streamId AND playlistId = :playlistId)")
    suspend fun isFavoriteNow(streamId: Int, playlistId: Int): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavorite(favorite: FavoriteChannel)

    @Query("DELETE FROM favorites WHERE streamId = :streamId AND playlistId = :playlistId")
    suspend fun deleteFavorite(streamId: Int, playlistId: Int)

    /**
     * Returns the new state. Example: if stream 7 is not yet a favourite of playlist 2, the row is
     * inserted and true is returned; a second call deletes it and returns false.
     */
    suspend fun toggleChannelFavorite(favorite: FavoriteChannel): Boolean {
        val isFav = isFavoriteNow(favorite.streamId, favorite.playlistId)
        if (!isFav) {
            insertFavorite(favorite)
        } else {
            deleteFavorite(favorite.streamId, favorite.playlistId)
        }
        return !isFav
    }

    @Query("SELECT * FROM favorite_media WHERE playlistId = :playlistId AND mediaType = :mediaType ORDER BY title ASC")
    fun getFavoriteMedia(playlistId: Int, mediaType: String): Flow<List<FavoriteMedia>>

    @Query("SELECT EXISTS(SELECT 1 FROM favorite_media WHERE contentId = :contentId AND playlistId = :playlistId AND mediaType = :mediaType)")
    suspend fun isFavoriteMediaNow(contentId: Int, playlistId: Int, mediaType: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavoriteMedia(favorite: FavoriteMedia)

    @Query("DELETE FROM favorite_media WHERE contentId = :contentId AND playlistId = :playlistId AND mediaType = :mediaType")
    suspend fun deleteFavoriteMedia(contentId: Int, playlistId: Int, mediaType: String)

    /**
     * Works like toggleChannelFavorite but returns nothing, and it also matches on mediaType, so
     * one content id can be a favourite under two media types at once.
     */
    suspend fun toggleMediaFavorite(favorite: FavoriteMedia) {
        val isFav = isFavoriteMediaNow(favorite.contentId, favorite.playlistId, favorite.mediaType)
        if (isFav) {
            deleteFavoriteMedia(favorite.contentId, favorite.playlistId, favorite.mediaType)
        } else {
            insertFavoriteMedia(favorite)
        }
    }

    /**
     * Removes favourites whose playlist row no longer exists, for example after deletePlaylist.
     */
    @Query("DELETE FROM favorites WHERE playlistId NOT IN (SELECT id FROM playlists)")
    suspend fun deleteOrphanFavoriteChannels()

    @Query("DELETE FROM favorite_media WHERE playlistId NOT IN (SELECT id FROM playlists)")
    suspend fun deleteOrphanFavoriteMedia()

    /**
     * The two deletes run one after the other as separate queries.
     */
    suspend fun deleteOrphanFavorites() {
        deleteOrphanFavoriteChannels()
        deleteOrphanFavoriteMedia()
    }

    /**
     * Only entries with endTimestamp strictly above limit are returned, in start order. Example:
     * with limit 1000, an entry ending at 1000 is left out and one ending at 1001 is kept.
     */
    @Query("SELECT * FROM epg_cache WHERE streamId = :channelId AND playlistId = :playlistId AND endTimestamp > :limit ORDER BY startTimestamp ASC")
    fun getEpgCache(channelId: String, playlistId: Int, limit: Long): Flow<List<EpgCacheEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpgCache(epg: List<EpgCacheEntity>)

    /**
     * The comparison is strict, so with the same limit an entry ending exactly at limit is kept
     * here but still hidden by getEpgCache.
     */
    @Query("DELETE FROM epg_cache WHERE endTimestamp < :limit AND playlistId = :playlistId")
    suspend fun clearOldEpgCache(playlistId: Int, limit: Long)

    @Query("SELECT * FROM hidden_categories WHERE playlistId = :playlistId")
    fun getHiddenCategories(playlistId: Int): Flow<List<HiddenCategory>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHiddenCategory(hidden: HiddenCategory)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHiddenCategories(hidden: List<HiddenCategory>)

    @Query("DELETE FROM hidden_categories WHERE categoryId = :categoryId AND playlistId = :playlistId")
    suspend fun deleteHiddenCategory(categoryId: String, playlistId: Int)

    @Query("DELETE FROM hidden_categories WHERE playlistId = :playlistId AND type = :type")
    suspend fun deleteAllHiddenByType(playlistId: Int, type: String)

    /**
     * This only changes a row that already exists; if no category matches, nothing is updated and
     * no error is raised.
     */
    @Query("UPDATE categories SET displayOrder = :newOrder WHERE playlistId = :playlistId AND type = :type AND categoryId = :categoryId")
    suspend fun updateCategoryOrder(categoryId: String, playlistId: Int, type: String, newOrder: Int)

    /**
     * Categories with the same displayOrder are sorted by name.
     */
    @Query("SELECT * FROM categories WHERE playlistId = :playlistId AND type = :type ORDER BY displayOrder ASC, categoryName ASC")
    fun getCachedCategories(playlistId: Int, type: String): Flow<List<CategoryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<CategoryEntity>)

    @Query("DELETE FROM categories WHERE playlistId = :playlistId AND type = :type")
    suspend fun deleteCategoriesByType(playlistId: Int, type: String)

    /**
     * The delete must come first: inserting first and then deleting by playlist and type would
     * wipe the new rows as well.
     */
    suspend fun replaceCachedCategories(playlistId: Int, type: String, categories: List<CategoryEntity>) {
        deleteCategoriesByType(playlistId, type)
        insertCategories(categories)
    }
}
