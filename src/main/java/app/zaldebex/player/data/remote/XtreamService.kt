/*
 * Retrofit interface for the Xtream player_api.php endpoint. Every call sends username and
 * password as query parameters, and Retrofit adds them to the action fixed in each @GET path;
 * login uses the bare path with no action. Most calls return Gson-parsed models. getCatalogueBody
 * instead returns the raw body for an action the caller chooses.
 */
package app.zaldebex.player.data.remote

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgListing
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.LoginResponse
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.model.SeriesInfo
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming

interface XtreamService {
    @GET("player_api.php")
    suspend fun login(
        @Query("username") user: String,
        @Query("password") pass: String
    ): LoginResponse

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") user: String,
        @Query("password") pass: String
    ): List<Category>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String?
    ): List<LiveStream>

    @Streaming
    @GET("player_api.php")
    suspend fun getCatalogueBody(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String
    ): ResponseBody

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(
        @Query("username") user: String,
        @Query("password") pass: String
    ): List<Category>

    /**
     * The same null rule for categoryId applies as in getLiveStreams.
     */
    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String?
    ): List<Movie>

    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("vod_id") vodId: Int
    ): MovieInfo

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(
        @Query("username") user: String,
        @Query("password") pass: String
    ): List<Category>

    /**
     * The same null rule for categoryId applies as in getLiveStreams.
     */
    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String?
    ): List<Series>

    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("series_id") seriesId: Int
    ): SeriesInfo

    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: Int
    ): EpgListing

    /**
     * Uses the same action as getShortEpg; the only difference is limit=1000, fixed in the path.
     */
    @GET("player_api.php?action=get_short_epg&limit=1000")
    suspend fun getFullEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: Int
    ): EpgListing

    /**
     * Its reply is parsed into the same EpgListing shape as the short EPG calls.
     */
    @GET("player_api.php?action=get_simple_data_table")
    suspend fun getSimpleDataTable(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: Int
    ): EpgListing
}
