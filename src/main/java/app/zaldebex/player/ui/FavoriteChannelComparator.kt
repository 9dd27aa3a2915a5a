/*
 * Ranks favourite channels by counts keyed as "playlistId:streamId", where a missing key counts as
 * zero.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.FavoriteChannel

// Orders channels by descending count for the given playlist
internal class FavoriteChannelComparator(
    private val counts: Map<String, Int>,
    private val playlistId: Int?,
) : Comparator<FavoriteChannel> {
    /**
     * o2's count is compared before o1's, which gives descending order, and equal counts return 0.
     */
    override fun compare(o1: FavoriteChannel, o2: FavoriteChannel): Int =
        compareValues(
            counts["$playlistId:${o2.streamId}"] ?: 0,
            counts["$playlistId:${o1.streamId}"] ?: 0,
        )
}
