/*
 * Sorts movies by their added value, largest first, by swapping the compared arguments.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.Movie

private class AddedDescendingComparator : Comparator<Movie> {
    override fun compare(a: Movie, b: Movie): Int = compareValues(b.added, a.added)
}
