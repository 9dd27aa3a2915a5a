package app.zaldebex.player.ui

import app.zaldebex.player.data.local.FavoriteChannel

/**
 * Sorts favorites by selection count (most-picked first).
 *
 * Counts are looked up under the key "$activeId:${streamId}"; missing
 * entries count as 0. Combine with [ThenByNameComparator] for the
 * alphabetical tie-break.
 */
class FavoriteCountComparator(
    private val counts: Map<String, Int>,
    private val activeId: Int?
) : Comparator<FavoriteChannel> {

    override fun compare(a: FavoriteChannel, b: FavoriteChannel): Int {
        // Most-picked first: descending by count.
        val bCount = counts["$activeId:${b.streamId}"] ?: 0
        // A missing key counts as 0, so a never-picked favorite sorts after any picked one.
        val aCount = counts["$activeId:${a.streamId}"] ?: 0
        // Comparing b before a gives descending order, so a count of 5 comes before 2.
        return compareValues(bCount, aCount)
    }
}
