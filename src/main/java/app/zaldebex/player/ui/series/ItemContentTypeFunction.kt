/*
 * Adapts a per-item content-type function into an index lookup over items.
 */
package app.zaldebex.player.ui.series

class ItemContentTypeFunction(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
