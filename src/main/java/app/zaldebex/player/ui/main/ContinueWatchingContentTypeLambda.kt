/*
 * Gives every index the content type null, though reading items[i] still throws when the index is
 * out of range.
 */
package app.zaldebex.player.ui.main

class ContinueWatchingContentTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
