package app.zaldebex.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.vod.VodDetailScreen
import app.zaldebex.player.ui.vod.VodScreen

@Composable
fun vodRoute(
    vm: MainViewModel, parentalState: MutableState<Boolean>, sidebarFocusRequester: FocusRequester,
    navController: NavHostController, parentalFilterState: State<Boolean>,
    animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry
) {
    val vodCount = vm.catalogCounts["vod"]
    // Keyed on the count, so the load runs again whenever the count changes, including when it
    // first goes from null to a value.
    LaunchedEffect(vodCount) {
        loadVodCounts(vm)
    }

    val hiddenCatsState = vm.hiddenCategories.collectAsState()
    val originalCategories = vm.vodCategories
    val hiddenCatList = hiddenCatsState.value

    // Hidden categories are dropped, and parental categories too while the filter is on
    val categoriesReactive: List<Category> = remember(originalCategories, hiddenCatList, parentalFilterState.value) {
        val base = originalCategories.filterNot { category ->
            hiddenCatsState.value.any { it.categoryId == category.categoryId } ||
                (parentalFilterState.value && isParentalCategory(category.categoryName))
        }
        // The two fixed entries are added after filtering, so hiding and the parental filter never
        // remove them, and they always head the list.
        listOf(Category("-1", "★ FAVORIS", 0), Category("-2", "🕒 RÉCENTS", 0)) + base
    }

    VodScreen(
        vodStreams = vm.vodStreams, vodCategories = categoriesReactive, onFetchStreams = vm::fetchVodStreams, 
        parentalLock = parentalState.value, totalMovieCount = vm.catalogCounts["vod"], onUnlockRequest = { parentalState.value = false }, sidebarFocusRequester = sidebarFocusRequester,
        onSetParentalLock = { parentalState.value = true }, onHideCategory = { parentalState.value = true },
        getWatchProgress = { vm.vodProgressFor(it) }, getMoviePlot = { rawId -> vm.moviePlots[rawId] }, onFetchMoviePlot = vm::requestMoviePlot,
        onMovieClick = { vm.fetchMovieDetail(it); navController.navigate("movie_detail") }
    )
}

@Composable
fun vodCatalogRoute(vm: MainViewModel, navController: NavHostController, animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // No categories and a no-op fetch, so this screen shows only the streams already loaded.
    VodScreen(
        vodStreams = vm.vodStreams, vodCategories = emptyList(), onFetchStreams = {},
        onMovieClick = { vm.fetchMovieDetail(it); navController.navigate("movie_detail") }
    )
}

@Composable
fun vodDetailRoute(vm: MainViewModel, navController: NavHostController, animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val favMovies = vm.favoriteMovies.collectAsState()
    val info = vm.movieInfo
    val movie = vm.selectedMovie
    // With no movie selected, the favorite flag is false.
    val isFav = movie != null && favMovies.value.any { it.contentId == movie.streamId }

    VodDetailScreen(
        movieInfo = info, 
        isFavorite = isFav, 
        onToggleFavorite = { vm.selectedMovie?.let { vm.toggleFavorite(it) } }, 
        onPlay = {
            vm.movieInfo?.movieData?.let { 
                // Playback is prepared before navigating to the player. A missing name falls back
                // to "Film".
                vm.preparePlayback(it.name ?: "Film", it.streamIcon)
                // The player URL has the form host/movie/username/password/streamId.extension. The
                // extension falls back to "mp4" when the movie data has none.
                navController.navigate("player?url=${vm.host}/movie/${vm.username}/${vm.password}/${it.streamId}.${it.containerExtension ?: "mp4"}") 
            }
        }
    )
}
