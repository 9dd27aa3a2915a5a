/*
 * Orders pairs by their Int second value, highest first, so the most-used entries come first.
 */
package app.zaldebex.player.data.local

import kotlin.comparisons.compareValues

class LiveCategoryUsageComparator<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int = compareValues(b.second, a.second)
}
