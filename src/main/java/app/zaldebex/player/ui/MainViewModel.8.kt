package app.zaldebex.player.ui

import androidx.lifecycle.ViewModel
import app.zaldebex.player.data.local.CategoryEntity
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.local.preserveCategoryOrder
import app.zaldebex.player.data.model.Category
import kotlinx.coroutines.flow.firstOrNull

class MainViewModel : ViewModel() {
    /**
     * When null, nothing is read from or written to the cache, and the input is ordered against an
     * empty old list.
     */
    private val playlistDao: PlaylistDao?

    suspend fun saveCategoriesToCache(
        pId: Int, 
        list: List<Category>, 
        type: String
    ): List<Category> {
        // 1. Get previous categories to preserve order
        val oldList = if (playlistDao != null) {
            // Only the first emission of the cached flow is read; a null flow or one that ends
            // without emitting gives an empty old list.
            playlistDao.getCachedCategories(pId, type)?.firstOrNull() ?: emptyList()
        } else {
            emptyList()
        }

        // 2. Preserve order of previously seen categories
        val preservedList = list.preserveCategoryOrder(oldList)

        // 3. Update cache and return ordered list
        val entities = preservedList.mapIndexed { index, cat ->
            CategoryEntity(
                categoryId = cat.categoryId,
                playlistId = pId,
                type = type,
                name = cat.categoryName,
                parentId = cat.parentId,
                orderIndex = index
            )
        }
        

        // Replace the cached categories with the ordered list
        playlistDao?.replaceCachedCategories(pId, type, entities)

        // The returned order matches the orderIndex values written to the cache.
        return preservedList
    }
}
