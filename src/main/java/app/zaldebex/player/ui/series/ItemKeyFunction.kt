/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package app.zaldebex.player.ui.series

class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
