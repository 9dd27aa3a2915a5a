package app.zaldebex.player.data.local

import app.zaldebex.player.data.model.Category

/**
 * Reorders [fresh] category ordering to mirror the previously-saved [saved]
 * list's manual order.
 *
 * Behaviour:
 * - Saved categories that still exist in [fresh] are placed first, in their
 *   saved relative order.
 * - Fresh categories NOT present in [saved] (new since last sync) are appended
 *   in their fetched-from-server order.
 * - Saved categories that no longer exist in [fresh] are dropped.
 */
fun preserveCategoryOrder(
    fresh: List<Category>,
    saved: List<CategoryEntity>
): List<Category> {
    // Ranks are list positions, not raw order values: orders 5, 9, 2 become ranks 1, 2, 0.
    val savedOrderById = saved.sortedBy { it.order }
        .mapIndexed { index, entity -> entity.categoryId to index }
        .toMap()
    // Duplicate ids keep their first occurrence; sortedBy is stable, so equal ranks keep input
    // order.
    return fresh
        .distinctBy { it.categoryId }
        .sortedBy { newCat ->
            // Unknown categories sort last; the stable sort keeps their fetched order.
            savedOrderById[newCat.categoryId] ?: Int.MAX_VALUE
        }
}
