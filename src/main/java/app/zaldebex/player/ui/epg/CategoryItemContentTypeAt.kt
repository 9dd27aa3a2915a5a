/*
 * Turns a per-category content-type function into the index-based form that lazy lists take,
 * looking the category up in items by position.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.Category

internal class CategoryItemContentTypeAt(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
