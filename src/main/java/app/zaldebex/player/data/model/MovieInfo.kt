/*
 * Gson model of a VOD details reply: the plot under info and the listing entry under movie_data.
 */
package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

data class MovieInfo(
    val info: MovieDetails?,
    @SerializedName("movie_data") val movieData: Movie?
)

data class MovieDetails(
    val plot: String?
)
