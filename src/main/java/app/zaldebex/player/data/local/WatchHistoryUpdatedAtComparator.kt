/*
 * Orders watch history items by updatedAt in descending order, so the most recently updated item
 * comes first.
 */
package app.zaldebex.player.data.local

import kotlin.comparisons.compareValues

class WatchHistoryUpdatedAtComparator<T> : Comparator<WatchHistoryItem> {
    override fun compare(a: WatchHistoryItem, b: WatchHistoryItem): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
