/*
 * Returns null for every category, so category items used with it share the same content type.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.Category

internal object NullCategoryContentType : (Category) -> Any? {
    override fun invoke(category: Category): Any? = null
}
