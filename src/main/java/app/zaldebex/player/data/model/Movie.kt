/*
 * Gson model of one VOD entry from the stream list; streamId is its only non-nullable field, and
 * ratings come both as a string and as rating_5based.
 */
package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

data class Movie(
    val num: Int?,
    val name: String?,
    @SerializedName("stream_type") val streamType: String?,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val streamIcon: String?,
    val rating: String?,
    @SerializedName("rating_5based") val rating5based: Double?,
    val added: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("custom_sid") val customSid: String?,
    @SerializedName("direct_source") val directSource: String?
)
