/*
 * Gson model of one live channel from the stream list, with JSON keys mapped by SerializedName and
 * isFavorite defaulting to false.
 */
package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

data class LiveStream(
    val num: Int?,
    val name: String,
    @SerializedName("stream_type") val streamType: String?,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("epg_channel_id") val epgChannelId: String?,
    val added: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("custom_sid") val customSid: String?,
    @SerializedName("tv_archive") val tvArchive: Int?,
    @SerializedName("direct_source") val directSource: String?,
    @SerializedName("tv_archive_duration") val tvArchiveDuration: Int?,
    val isFavorite: Boolean = false
) {
    @Transient var currentProgram: EpgProgram? = null
}
