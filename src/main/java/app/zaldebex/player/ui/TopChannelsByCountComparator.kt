/*
 * Orders name-to-count entries by descending count, so 9 comes before 4, and ignores the keys.
 */
package app.zaldebex.player.ui

import java.util.Comparator

internal class TopChannelsByCountComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>) =
        b.value.compareTo(a.value)
}
