/*
 * Gson models of EPG data: EpgListing wraps the epg_listings array, and each EpgProgram keeps
 * every field nullable and as text, including both timestamps, which readers parse themselves.
 */
package app.zaldebex.player.data.model

import com.google.gson.annotations.SerializedName

data class EpgProgram(
    val id: String?,
    @SerializedName("epg_id") val epgId: String?,
    val title: String?,
    val lang: String?,
    val start: String?,
    val end: String?,
    val description: String?,
    @SerializedName("channel_id") val channelId: String?,
    @SerializedName("start_timestamp") val startTimestamp: String?,
    @SerializedName("stop_timestamp") val stopTimestamp: String?
)

data class EpgListing(
    @SerializedName("epg_listings") val epgListings: List<EpgProgram>?
)
