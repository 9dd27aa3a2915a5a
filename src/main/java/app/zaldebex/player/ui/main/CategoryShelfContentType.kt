/*
 * Gives each shelf index a content type: the index is looked up in items, then null is returned.
 */
package app.zaldebex.player.ui.main

import app.zaldebex.player.data.model.Category

internal class CategoryShelfContentType(
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
