/*
 * Orders pairs by their Long second value, largest first, so the newest timestamps come first.
 */
package app.zaldebex.player.data.local

import kotlin.comparisons.compareValues

class LiveCategoryRecencyComparator<T> : Comparator<Pair<T, Long>> {
    override fun compare(a: Pair<T, Long>, b: Pair<T, Long>): Int = compareValues(b.second, a.second)
}
