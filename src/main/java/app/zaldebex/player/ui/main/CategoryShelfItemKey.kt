/*
 * Maps a list index to a key by passing both the index and its category to key.
 */
package app.zaldebex.player.ui.main

import app.zaldebex.player.data.model.Category

internal class CategoryShelfItemKey(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
