package app.zaldebex.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.main.DirectChannel
import app.zaldebex.player.ui.main.MainMenuScreen

/*
 * Main menu route: collects view-model flows into state, derives the filtered category list
 * and the recency and usage maps, and builds the callbacks passed to the main menu.
 */
@Composable
fun appNavigationLambda442Lambda440Lambda439Lambda438Lambda148(model: MainViewModel, onNavigate: (String) -> Unit, navController: NavHostController, mainMenuFocusRequester: FocusRequester, prevLocked: Boolean, parentalState: State<Boolean>, lastCategoryIndexState: State<Int?>, watchHistoryState: State<List<WatchHistoryItem>>, fhdNew1State: State<Boolean>, fhdNew2State: State<Boolean>, fhdNew3State: State<Boolean>, nextLocked: Boolean, settingsFocusRequester: FocusRequester, composableScope: AnimatedContentScope, it: NavBackStackEntry) {
    // Each collected flow triggers recomposition of this route when it emits.
    val favoritesState = model.favorites.collectAsState()
    val liveUsageCountsState = model.liveCategoryUsage.collectAsState()
    val liveRecencyState = model.liveCategoryRecency.collectAsState()
    val showRecentMoviesState = model.showRecentMovies.collectAsState()
    // Hidden entries are matched by categoryId. An empty set hides nothing.
    val hiddenCategories = appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda100(model.hiddenCategories.collectAsState())
    val parentalLocked = appNavigationLambda22(parentalState)
    // Recomputed only when the category list, the hidden set or the lock state changes. A category
    // is dropped if its id is hidden or, while locked, its name counts as parental.
    val categories = remember(model.categories, hiddenCategories, parentalLocked) {
        model.categories.filter { category ->
            val isHidden = hiddenCategories.any { it.categoryId == category.categoryId }
            val isParentalHidden = parentalLocked && isParentalCategory(category.categoryName)
            !isHidden && !isParentalHidden
        }
    }
    val recencyMap = appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda98(liveRecencyState)
    val lastCategoryIndex = appNavigationLambda442Lambda58(lastCategoryIndexState)
    // Keys have the form "<lastCategoryIndex>:<id>"; keep this index's entries without the prefix.
    val categoryRecency = remember(recencyMap, lastCategoryIndex) {
        val prefix = "$lastCategoryIndex:"
        recencyMap.filterKeys { it.startsWith(prefix) }.mapKeys { it.key.removePrefix(prefix) }
    }
    val usageState = model.channelUsage.collectAsState()
    val usageMapRaw = appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda107(usageState)
    // Restarts, cancelling any running pass, whenever the usage map, the filtered categories or
    // the index change. It gets the State rather than the snapshot, so it reads the current usage
    // value.
    LaunchedEffect(usageMapRaw, categories, lastCategoryIndex) {
        channelSyncEffect(model, categories, usageState)
    }
    // Keeps only this index's keys whose suffix parses as an Int. With index 2, "2:7" → 5 gives 7
    // → 5, while "2:abc" and "3:7" are dropped. If "2:07" and "2:7" both appear, they collapse to
    // 7 and toMap keeps the later entry.
    val liveUsageIndexed = remember(usageMapRaw, lastCategoryIndex) {
        val prefix = "$lastCategoryIndex:"
        usageMapRaw
            .mapNotNull { (key, value) ->
                if (!key.startsWith(prefix)) return@mapNotNull null
                val index = key.removePrefix(prefix).toIntOrNull() ?: return@mapNotNull null
                index to value
            }
            .toMap()
    }
    // This filter is applied whether or not the parental lock is on, unlike the category filter
    // above.
    val favorites = appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda96(favoritesState).filter {
        !model.isParentalLiveCategory(it.categoryId)
    }
    val topChannels = model.topChannels
    val historyItems = appNavigationLambda442Lambda60(watchHistoryState)
    val topDocumentaries = model.topDocumentaries
    val latestFhdMovies = model.latestFhdMovies
    val fhdNew1 = appNavigationLambda442Lambda61(fhdNew1State)
    val fhdNew2 = appNavigationLambda442Lambda62(fhdNew2State)
    val fhdNew3 = appNavigationLambda442Lambda63(fhdNew3State)
    val liveUsageCounts = appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda97(liveUsageCountsState)
    val showRecentMovies = appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda99(showRecentMoviesState)
    // Always empty here, so the menu gets no direct documentary channels from this route.
    val topDocumentariesDirect = emptyList<DirectChannel>()
    val loading = model.isLoading
    // The callbacks capture prevLocked, nextLocked and the focus requesters as they were at this
    // composition.
    MainMenuScreen(categories = categories, favorites = favorites, history = historyItems, topDocumentaries = topDocumentaries, latestFhdMovies = latestFhdMovies, topChannels = topChannels, channelUsageCounts = liveUsageIndexed, fhdNew1 = fhdNew1, fhdNew2 = fhdNew2, fhdNew3 = fhdNew3, liveUsageCounts = liveUsageCounts, liveRecencyByCategoryId = categoryRecency, showRecentMovies = showRecentMovies, topDocumentariesDirect = topDocumentariesDirect, onSearch = { query -> appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda115Lambda114(model, onNavigate, query) }, onNewMoviesClick = { appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda117Lambda116(navController) }, onMoviesClick = { appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda119Lambda118(navController) }, onAnimeClick = { appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda121Lambda120(navController) }, onDocumentClick = { appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda123Lambda122(navController) }, onHardwareDetailsClick = { appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda125Lambda124(model) }, isLoading = loading, onSeriesClick = { appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda127Lambda126(onNavigate) }, onFamilyGuyClick = { appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda129Lambda128(onNavigate) }, onMissAustraliaClick = { appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda131Lambda130(onNavigate) }, onRepairClick = { appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda133Lambda132(onNavigate) }, onTrueDetectiveClick = { appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda135Lambda134(onNavigate) }, onDirectChannelClick = { category ->
        appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda137Lambda136(model, navController, category)
    }, onChannelClick = { category ->
        appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda139Lambda138(model, navController, category)
    }, onMovieClick = { category ->
        appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda141Lambda140(model, navController, category)
    }, onFavoriteClick = { category ->
        appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda143Lambda142(model, navController, category)
    }, onHistoryItemClick = { category ->
        appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda145Lambda144(model, navController, category)
    }, initialCategoryFocusRequester = mainMenuFocusRequester, onLiveCategoryFocus = {
        appNavigationLambda442Lambda440Lambda439Lambda438Lambda148Lambda147Lambda146(prevLocked, nextLocked, settingsFocusRequester)
    })
}
