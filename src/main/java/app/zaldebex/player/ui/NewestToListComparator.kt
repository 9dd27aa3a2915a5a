package app.zaldebex.player.ui

import kotlin.Pair
import kotlin.comparisons.compareValues

/**
 * Newest first sorting for pairs keyed by a Long timestamp.
 * Equivalent to {@code compareByDescending { first }}.
 */
class NewestToListComparator : Comparator<Pair<Long, *>> {

    /**
     * Swapping the arguments gives descending order, so a pair stamped 200 sorts before one
     * stamped 100.
     */
    override fun compare(a: Pair<Long, *>, b: Pair<Long, *>): Int {
        // Newest first: descending by timestamp.
        return compareValues(b.first, a.first)
    }
}
