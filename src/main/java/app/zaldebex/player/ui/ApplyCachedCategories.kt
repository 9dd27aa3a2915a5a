package app.zaldebex.player.ui

import app.zaldebex.player.data.local.CategoryEntity
import app.zaldebex.player.data.model.Category

/**
 * Applies previously cached live, VOD and series category rows to the
 * model's in-memory category state.
 *
 * Mapping from the Room-backed [CategoryEntity] rows into the in-memory
 * [Category] records is uniform across kinds; the only difference is which
 * field setter we hit.
 */
fun applyCachedCategories(
    model: MainViewModel,
    cachedLiveCategories: List<CategoryEntity>,
    cachedVodCategories: List<CategoryEntity>,
    cachedSeriesCategories: List<CategoryEntity>
) {
    // Each list maps field by field, so an empty cached list sets an empty category list.
    val liveList = cachedLiveCategories.map { Category(categoryId = it.categoryId, categoryName = it.categoryName, parentId = it.parentId) }
    // Live, VOD and series are set in turn, so observers can see live updated before the other
    // two.
    model.setCategories(liveList)
    val vodList = cachedVodCategories.map { Category(categoryId = it.categoryId, categoryName = it.categoryName, parentId = it.parentId) }
    model.setVodCategories(vodList)
    val seriesList = cachedSeriesCategories.map { Category(categoryId = it.categoryId, categoryName = it.categoryName, parentId = it.parentId) }
    model.setSeriesCategories(seriesList)
}
