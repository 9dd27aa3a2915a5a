/*
 * Room row marking a category hidden, unique per category id, playlist and type.
 */
package app.zaldebex.player.data.local

import androidx.room.Entity

@Entity(tableName = "hidden_categories", primaryKeys = ["categoryId", "playlistId", "type"])
data class HiddenCategory(
    val categoryId: String,
    val playlistId: Int,
    val type: String
)
