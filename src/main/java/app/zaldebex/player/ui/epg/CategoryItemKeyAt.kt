/*
 * Turns a per-category key function into the index-based form that lazy lists take; the keys must
 * be unique across items.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.Category

internal class CategoryItemKeyAt(
    private val key: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
