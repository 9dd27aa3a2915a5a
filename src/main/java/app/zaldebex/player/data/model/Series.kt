/*
 * Gson model of one series entry; every parameter has a default, so Kotlin generates a no-argument
 * constructor and a field missing from the JSON keeps its default, such as seriesId 0.
 */
package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

data class Series(
    val num: Int? = null,
    val name: String? = null,
    @SerializedName("series_id") val seriesId: Int = 0,
    @SerializedName("cover") val coverUrl: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    @SerializedName("last_modified") val lastModified: String? = null,
    val rating: String? = null,
    @SerializedName("rating_5based") val rating5based: Double? = null,
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    @SerializedName("youtube_trailer") val youtubeTrailer: String? = null,
    @SerializedName("episode_run_time") val episodeRunTime: String? = null,
    @SerializedName("category_id") val categoryId: String? = null
) {
    /**
     * Computed from coverUrl with no backing field, so Gson neither reads nor writes it; the JSON
     * cover key fills coverUrl.
     */
    val cover: String? get() = coverUrl
}
