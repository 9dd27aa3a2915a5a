/*
 * Room entity holding a playlist's host and credentials; Room generates the id when the row is
 * inserted with id 0.
 */
package app.zaldebex.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * user and pass are stored in the columns username and password.
 */
@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val name: String,
    val host: String,
    @ColumnInfo(name = "username") val user: String,
    @ColumnInfo(name = "password") val pass: String,
    val managedPlaylistId: String? = null,
    val liveStreamProxyBaseUrl: String? = null,
    val expiresAtMillis: Long? = null,
)
