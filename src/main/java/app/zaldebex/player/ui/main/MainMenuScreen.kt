/*
 * Forwards the home route's state and callbacks to ZaldebexTvHomeScreen and adds no logic of its
 * own. Several values are passed under different names there, so a field that looks missing on the
 * home screen is usually one of these renamed arguments.
 */
package app.zaldebex.player.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie

/**
 * Home route's entry: renders [ZaldebexTvHomeScreen]. [onHomeClick], [onActivationClick],
 * [channelUsageCounts] and [onLiveCategoryFocus] are taken from the route but not used here.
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
    showHeroArt: Boolean,
    hasWatchHistory: Boolean,
    showTopDocumentaries: Boolean,
    liveUsageCounts: Map<String, Int>,
    liveRecencyByCategoryId: Map<String, Long>,
    showRecentMovies: Boolean,
    directChannels: List<DirectChannel>,
    onCategoryClick: (String) -> Unit,
    onSettingsClick: () -> Unit,
    onActivationClick: () -> Unit,
    onPlaylistsClick: () -> Unit,
    onSearchClick: () -> Unit,
    onRefreshClick: () -> Unit,
    isLoading: Boolean,
    onHomeClick: () -> Unit,
    onLiveClick: () -> Unit,
    onFilmsClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onGuideClick: () -> Unit,
    onDirectChannelClick: (DirectChannel) -> Unit,
    onChannelClick: (LiveStream) -> Unit,
    onMovieClick: (Movie) -> Unit,
    onFavoriteClick: (FavoriteChannel) -> Unit,
    onHistoryItemClick: (WatchHistoryItem) -> Unit,
    initialCategoryFocusRequester: FocusRequester?,
    onLiveCategoryFocus: () -> Unit,
) {
    // The names change across this call: history becomes watchHistory, latestFhdMovies becomes
    // latestMovies, isLoading becomes isRefreshing, onHistoryItemClick becomes onResumeClick and
    // initialCategoryFocusRequester becomes firstFocusRequester. A new argument has to be added
    // both to this signature and to the callee.
    ZaldebexTvHomeScreen(
        categories = categories,
        topChannels = topChannels,
        onStreamClick = onChannelClick,
        watchHistory = history,
        topDocumentaries = topDocumentaries,
        latestMovies = latestFhdMovies,
        showHeroArt = showHeroArt,
        hasWatchHistory = hasWatchHistory,
        showTopDocumentaries = showTopDocumentaries,
        liveCategoryUsage = liveUsageCounts,
        liveCategoryRecency = liveRecencyByCategoryId,
        showLatestMovies = showRecentMovies,
        onCategoryClick = onCategoryClick,
        onLiveClick = onLiveClick,
        onFilmsClick = onFilmsClick,
        onSeriesClick = onSeriesClick,
        onGuideClick = onGuideClick,
        onPlaylistsClick = onPlaylistsClick,
        onSearchClick = onSearchClick,
        onRefreshClick = onRefreshClick,
        onSettingsClick = onSettingsClick,
        isRefreshing = isLoading,
        onMovieClick = onMovieClick,
        onResumeClick = onHistoryItemClick,
        directChannels = directChannels,
        onDirectChannelClick = onDirectChannelClick,
        firstFocusRequester = initialCategoryFocusRequester,
        favorites = favorites,
        onFavoriteClick = onFavoriteClick,
    )
}
