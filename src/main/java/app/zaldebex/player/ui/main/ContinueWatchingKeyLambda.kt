/*
 * Turns an (index, item) key function into an index-only key lookup over items.
 */
package app.zaldebex.player.ui.main

class ContinueWatchingKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
