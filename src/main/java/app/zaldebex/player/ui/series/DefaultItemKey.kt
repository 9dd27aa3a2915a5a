/*
 * A function object that returns a null key for any item.
 */
package app.zaldebex.player.ui.series

object DefaultItemKey : (Any?) -> Void? {
    override operator fun invoke(item: Any?): Void? {
        return null
    }
}
