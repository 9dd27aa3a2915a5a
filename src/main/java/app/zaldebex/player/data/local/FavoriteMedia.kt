/*
 * Room entity for a favorite media item; a content id can appear once per playlist and per
 * mediaType value.
 */
package app.zaldebex.player.data.local

import androidx.room.Entity

@Entity(tableName = "favorite_media", primaryKeys = ["contentId", "playlistId", "mediaType"])
data class FavoriteMedia(
    val contentId: Int,
    val playlistId: Int,
    val mediaType: String,
    val title: String,
    val imageUrl: String?,
    val rating: String?,
    val categoryId: String?,
    val containerExtension: String?
)
