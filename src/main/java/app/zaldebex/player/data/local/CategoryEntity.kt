/*
 * Room row storing one category's name, parent id and saved display position.
 */
package app.zaldebex.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key lets one categoryId repeat across playlists and types.
 */
@Entity(tableName = "categories", primaryKeys = ["categoryId", "playlistId", "type"])
data class CategoryEntity(
    val categoryId: String,
    val playlistId: Int,
    val type: String,
    val categoryName: String,
    val parentId: Int,
    @ColumnInfo(name = "displayOrder") val order: Int = 0
)
