/*
 * Gson models of a series details reply: seasons, the series info, and episodes grouped in a map
 * whose keys are the JSON object's string keys.
 */
package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

data class SeriesInfo(
    val seasons: List<Season>?,
    val info: Series?,
    val episodes: Map<String, List<Episode>>?
)

data class Season(
    @SerializedName("season_number") val seasonNumber: Int?
)

data class Episode(
    val id: String?,
    @SerializedName("episode_num") val episodeNum: Int?,
    val title: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    val season: Int?,
    val info: EpisodeInfo?
)

data class EpisodeInfo(
    @SerializedName("movie_image") val movieImage: String?,
    val duration: String?
)
