/*
 * Room entity caching one guide entry per channel.
 */
package app.zaldebex.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed on channelId alone (column streamId), so playlists that share a channel id share one row;
 * stopTimestamp is stored as endTimestamp.
 */
@Entity(tableName = "epg_cache")
data class EpgCacheEntity(
    @PrimaryKey @ColumnInfo(name = "streamId") val channelId: String,
    val playlistId: Int,
    val title: String,
    val description: String?,
    val startTimestamp: Long,
    @ColumnInfo(name = "endTimestamp") val stopTimestamp: Long,
    val startStr: String?,
    val stopStr: String?
)
