/*
 * Room entity for a favorite live channel, unique per stream id and playlist pair; name is stored
 * in column title.
 */
package app.zaldebex.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "favorites", primaryKeys = ["streamId", "playlistId"])
data class FavoriteChannel(
    val streamId: Int,
    val playlistId: Int,
    @ColumnInfo(name = "title") val name: String,
    val icon: String?,
    val categoryId: String?
)
