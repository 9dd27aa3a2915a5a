package app.zaldebex.player

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.series.SeriesDetailScreen
import app.zaldebex.player.ui.series.SeriesScreen

/**
 * Registers the "series" route, showing series categories minus user-hidden ones and, while
 * parental control is on, parental ones.
 */
private fun NavGraphBuilder.seriesListContent(
    model: MainViewModel,
    isCategoryFilterOpen: MutableState<Boolean>,
    firstCardFocusRequester: FocusRequester,
    navController: NavHostController,
    parentalControlEnabled: State<Boolean>
) {
    composable("series") {
        // Keyed on the cached count so the effect reruns when it changes, but counts are only
        // computed while the series entry is absent.
        LaunchedEffect(model.catalogCounts["series"]) {
            if (model.catalogCounts["series"] == null) model.computeAndCacheCounts()
        }
        val userHiddenCats by model.hiddenCategories.collectAsState()
        // Parental state is a key so toggling it rebuilds the list; hidden categories are matched
        // by categoryId.
        val filteredSeriesCategories = remember(model.seriesCategories, userHiddenCats, parentalControlEnabled.value) {
            model.seriesCategories.filter { cat ->
                userHiddenCats.none { it.categoryId == cat.categoryId } &&
                    (!parentalControlEnabled.value || !isParentalCategory(cat.categoryName))
            }.let {
                // Pseudo categories for favourites and recently watched come first
                listOf(Category("-1", "★ FAVORIS", 0), Category("-2", "🕒 RÉCENTS", 0)) + it
            }
        }
        SeriesScreen(
            series          = model.seriesList,
            categories      = filteredSeriesCategories,
            onCategoryClick = remember(model) { { catId: String -> model.fetchSeries(catId) } },
            showCategoryFilter    = isCategoryFilterOpen.value,
            totalCount            = model.catalogCounts["series"],
            onCategoryDismiss     = remember(isCategoryFilterOpen) { { isCategoryFilterOpen.value = false } },
            firstCardFocusRequester = firstCardFocusRequester,
            onOpenCategories      = remember(isCategoryFilterOpen) { { isCategoryFilterOpen.value = true } },
            onActiveChipClick     = remember(isCategoryFilterOpen) { { isCategoryFilterOpen.value = true } },
            getResumeLabel  = remember(model) {
                { id: Int ->
                    model.seriesResumeFor(id)?.let { prog ->
                        val s = prog.seasonNumber ?: 0
                        // Missing numbers print as zero, so season 2 with no episode number gives
                        // "S02E00"; values above 99 print three digits.
                        val e = prog.episodeNumber ?: 0
                        "S%02dE%02d".format(s, e)
                    }
                }
            },
            onSeriesClick     = remember(model, navController) {
                { series: Series ->
                    model.fetchSeriesDetail(series)
                    // The detail route carries no argument, and the detail screen reads the
                    // selected series from the model, so fetchSeriesDetail runs before navigating.
                    navController.navigate("series_detail")
                }
            }
        )
    }
}

private fun NavGraphBuilder.seriesBrowseContent(
    model: MainViewModel,
    navController: NavHostController
) {
    composable("series_browse") {
        SeriesScreen(
            series          = model.seriesList,
            categories      = emptyList(),
            onCategoryClick = remember { { _: String -> } },
            onSeriesClick   = remember(model, navController) {
                { series: Series ->
                    model.fetchSeriesDetail(series)
                    navController.navigate("series_detail")
                }
            }
        )
    }
}

private fun NavGraphBuilder.seriesDetailContent(
    model: MainViewModel,
    navController: NavHostController,
    watchHistory: State<List<WatchHistoryItem>>
) {
    composable("series_detail") {
        val seriesFavorites by model.favoriteSeries.collectAsState()
        val cachedPlaylistId by model.activePlaylistId.collectAsState()
        // With no selected series, seriesId is null and isFavorite is false; favourites match on
        // contentId against seriesId.
        SeriesDetailScreen(
            seriesInfo       = model.seriesInfo,
            seriesId         = model.selectedSeries?.seriesId,
            playlistId       = cachedPlaylistId,
            watchHistory     = watchHistory.value,
            isFavorite       = model.selectedSeries?.let { series ->
                seriesFavorites.any { it.contentId == series.seriesId }
            } ?: false,
            onFavoriteClick  = remember(model) { { model.selectedSeries?.let { model.toggleFavorite(it) } } },
            onEpisodeClick   = remember(model, navController) {
                { episode: Episode ->
                    model.prepareEpisodePlayback(episode)
                    // Stream path is host/series/username/password/id.extension, and a null
                    // extension falls back to mp4, so episode 42 ends in "/42.mp4".
                    val u = "${model.host}/series/${model.username}/${model.password}/${episode.id}.${episode.containerExtension ?: "mp4"}"
                    navController.navigate("player?url=$u")
                }
            }
        )
    }
}
