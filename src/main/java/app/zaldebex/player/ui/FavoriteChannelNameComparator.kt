/*
 * Wraps another favorite-channel comparator so that its ties are ordered by name.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.FavoriteChannel
import java.util.Comparator

/**
 * Tie-breaks [base] alphabetically (case-insensitive) by channel name.
 */
internal class FavoriteChannelNameComparator(
    private val base: Comparator<FavoriteChannel>,
) : Comparator<FavoriteChannel> {
    /**
     * For example, if base returns 0 for "beta" and "Alpha", the names compare as "beta" and
     * "alpha", so "Alpha" sorts first.
     */
    override fun compare(a: FavoriteChannel, b: FavoriteChannel): Int =
        base.compare(a, b).takeIf { it != 0 }
            ?: a.name.lowercase().compareTo(b.name.lowercase())
}
