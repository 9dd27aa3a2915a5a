package app.zaldebex.player.ui

import app.zaldebex.player.data.local.FavoriteChannel

/**
 * Sorts favorites by selection count (most-picked first), then alphabetically.
 *
 * Equivalent to:
 *   sortedByDescending { counts["$activeId:${it.streamId}"] ?: 0 }.thenBy { name.lowercase() }
 */
fun sortFavoritesByCount(
    list: List<FavoriteChannel>,
    counts: Map<String, Int>,
    activeId: Int?
): List<FavoriteChannel> {
    // The count comparator runs first and name only breaks ties, so equal counts list
    // alphabetically.
    return list.sortedWith(ThenByNameComparator(FavoriteCountComparator(counts, activeId)))
}
