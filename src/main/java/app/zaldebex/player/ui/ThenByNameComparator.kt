package app.zaldebex.player.ui

import app.zaldebex.player.data.local.FavoriteChannel

import kotlin.comparisons.compareValues

/** Applies the given comparator first, then breaks ties alphabetically (case-insensitive) by name. */
class ThenByNameComparator(
    private val comparator: Comparator<FavoriteChannel>
) : Comparator<FavoriteChannel> {

    override fun compare(a: FavoriteChannel, b: FavoriteChannel): Int {
        val primary = comparator.compare(a, b)
        // The name comparison decides only when the primary comparator reports a tie.
        if (primary != 0) {
            return primary
        }
        // Lower-casing both names makes "abc" and "ABC" compare equal, so sortedWith keeps their
        // input order.
        val aName = a.name.lowercase()
        val bName = b.name.lowercase()
        return compareValues(aName, bName)
    }
}
