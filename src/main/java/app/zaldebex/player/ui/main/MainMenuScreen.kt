package app.zaldebex.player.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie

/**
 * Home route's entry: renders [ZaldebexTvHomeScreen]. The parameters keep the route's names; the
 * home's actions are, in the order of the route's helpers: [onSearch] opens a live group (its id),
 * [onNewMoviesClick] settings, [onAnimeClick] playlists, [onDocumentClick] search,
 * [onHardwareDetailsClick] refresh, [onFamilyGuyClick] live TV, [onMissAustraliaClick] films,
 * [onRepairClick] series, [onTrueDetectiveClick] the guide. [fhdNew1], [fhdNew2] and [fhdNew3]
 * show the hero art, the continue-watching entry and the documentaries shelf.
 */
@Composable
fun MainMenuScreen(
    categories: List<Category>,
    favorites: List<FavoriteChannel>,
    history: List<WatchHistoryItem>,
    topDocumentaries: List<Movie>,
    latestFhdMovies: List<Movie>,
    topChannels: List<LiveStream>,
    channelUsageCounts: Map<Int, Int>,
    fhdNew1: Boolean,
    fhdNew2: Boolean,
    fhdNew3: Boolean,
    liveUsageCounts: Map<String, Int>,
    liveRecencyByCategoryId: Map<String, Long>,
    showRecentMovies: Boolean,
    topDocumentariesDirect: List<DirectChannel>,
    onSearch: (String) -> Unit,
    onNewMoviesClick: () -> Unit,
    onMoviesClick: () -> Unit,
    onAnimeClick: () -> Unit,
    onDocumentClick: () -> Unit,
    onHardwareDetailsClick: () -> Unit,
    isLoading: Boolean,
    onSeriesClick: () -> Unit,
    onFamilyGuyClick: () -> Unit,
    onMissAustraliaClick: () -> Unit,
    onRepairClick: () -> Unit,
    onTrueDetectiveClick: () -> Unit,
    onDirectChannelClick: (DirectChannel) -> Unit,
    onChannelClick: (LiveStream) -> Unit,
    onMovieClick: (Movie) -> Unit,
    onFavoriteClick: (FavoriteChannel) -> Unit,
    onHistoryItemClick: (WatchHistoryItem) -> Unit,
    initialCategoryFocusRequester: FocusRequester?,
    onLiveCategoryFocus: () -> Unit,
) {
    ZaldebexTvHomeScreen(
        categories = categories,
        topChannels = topChannels,
        onStreamClick = onChannelClick,
        watchHistory = history,
        topDocumentaries = topDocumentaries,
        latestMovies = latestFhdMovies,
        showHeroArt = fhdNew1,
        hasWatchHistory = fhdNew2,
        showTopDocumentaries = fhdNew3,
        liveCategoryUsage = liveUsageCounts,
        liveCategoryRecency = liveRecencyByCategoryId,
        showLatestMovies = showRecentMovies,
        onCategoryClick = onSearch,
        onLiveClick = onFamilyGuyClick,
        onFilmsClick = onMissAustraliaClick,
        onSeriesClick = onRepairClick,
        onGuideClick = onTrueDetectiveClick,
        onPlaylistsClick = onAnimeClick,
        onSearchClick = onDocumentClick,
        onRefreshClick = onHardwareDetailsClick,
        onSettingsClick = onNewMoviesClick,
        isRefreshing = isLoading,
        onMovieClick = onMovieClick,
        onResumeClick = onHistoryItemClick,
        directChannels = topDocumentariesDirect,
        onDirectChannelClick = onDirectChannelClick,
        firstFocusRequester = initialCategoryFocusRequester,
        favorites = favorites,
        onFavoriteClick = onFavoriteClick,
    )
}
