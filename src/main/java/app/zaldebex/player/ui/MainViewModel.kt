package app.zaldebex.player.ui

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * ViewModel behind `MainActivity`: loads the playlist categories, caches
 * them and hands the results to the UI.
 */
class MainViewModel : ViewModel() {

    /**
     * Reloads the live, VOD and series categories of playlist [pId].
     * With [useCache] the cached categories are shown first while the
     * fresh ones are being fetched.
     */
    fun fetchAllCategories(useCache: Boolean, pId: Int) {
        // Runs on IO; every UI call below switches to Main first.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                var cachedLiveCategories = emptyList<CategoryEntity>()
                var cachedVodCategories = emptyList<CategoryEntity>()
                var cachedSeriesCategories = emptyList<CategoryEntity>()

                if (useCache) {
                    // firstOrNull takes just the first emission of each cache flow; a null DAO or
                    // no emission gives an empty list.
                    cachedLiveCategories = playlistDao?.getCachedCategories(pId, "live")?.firstOrNull() ?: emptyList()
                    cachedVodCategories = playlistDao?.getCachedCategories(pId, "vod")?.firstOrNull() ?: emptyList()
                    cachedSeriesCategories = playlistDao?.getCachedCategories(pId, "series")?.firstOrNull() ?: emptyList()
                }

                // The cached lists are shown only when live has entries, so cached VOD or series
                // categories alone are never shown.
                if (cachedLiveCategories.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        updateCategoryLists(cachedLiveCategories, cachedVodCategories, cachedSeriesCategories)
                    }
                }

                // Home data is fetched before and again after the save, so the home screen
                // refreshes from cache first and then from the fresh categories.
                fetchHomeData()

                // The three client calls run one after another inside this scope, not in parallel;
                // a null client yields empty lists, which are still saved.
                val (liveCategories, vodCategories, seriesCategories) = coroutineScope {
                    Triple(
                        xtreamCodeClient?.getLiveCategories() ?: emptyList(),
                        xtreamCodeClient?.getVodCategories() ?: emptyList(),
                        xtreamCodeClient?.getSeriesCategories() ?: emptyList()
                    )
                }

                // Serialize the category saves with other writers of the category order.
                categoryOrderMutex.withLock {
                    val liveCategoryIds = saveCategoriesToCache(pId, liveCategories, "live")
                    val vodCategoryIds = saveCategoriesToCache(pId, vodCategories, "vod")
                    val seriesCategoryIds = saveCategoriesToCache(pId, seriesCategories, "series")

                    // Hand the saved category IDs to the UI
                    withContext(Dispatchers.Main) {
                        onCategoryIdsSaved(pId, liveCategoryIds, vodCategoryIds, seriesCategoryIds)
                    }
                }

                fetchHomeData()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Log.e(TAG, "[ReloadError] Error fetching all categories: ${e.message}", e)
                    toast("Failed to load content", Toast.LENGTH_SHORT)
                    FSAuxProvider.hideLoadingOverlay()
                }
            } catch (e: OutOfMemoryError) {
                // Free the cached catalogue data before reporting the failure
                releaseCatalogueMemory()
                // The memory is released before switching to Main, so the log and toast run after
                // the caches are cleared.
                withContext(Dispatchers.Main) {
                    Log.e(TAG, "[CriticalOOM-MainActivity] Out of memory during reload, cleared all caches")
                    FSAuxProvider.hideLoadingOverlay()
                    toast("Out of memory!", Toast.LENGTH_LONG)
                }
            } finally {
                // Only hide the loading overlay on a fresh fetch (not a cache load)
                if (!useCache) {
                    // A cache load leaves the overlay up, but the catch branches hide it on any
                    // failure.
                    withContext(Dispatchers.Main) {
                        FSAuxProvider.hideLoadingOverlay()
                    }
                }
            }
        }
    }
}
