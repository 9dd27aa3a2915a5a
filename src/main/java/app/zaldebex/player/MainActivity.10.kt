package app.zaldebex.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.MainViewModel

// Programmes that have already ended play from catch-up, anything else plays live.
private fun MainViewModel.catchupOrLiveUrl(stream: LiveStream?, program: EpgProgram?): String? {
    if (stream == null) return null
    val start = program?.startTimestamp?.toLongOrNull()
    val stop = program?.stopTimestamp?.toLongOrNull()
    // EPG timestamps are compared in epoch seconds, so milliseconds are divided by 1000.
    val now = System.currentTimeMillis() / 1000
    // Catch-up is used only when both timestamps parse and the programme has ended. For example,
    // stop=1000 and now=1001 gives catch-up. Missing or non-numeric timestamps fall back to live.
    return if (start != null && stop != null && stop < now) program?.let { getCatchupUrl(stream, it) } else liveStreamUrl(this, stream)
}

private fun navigateToCatchup(stream: LiveStream?, viewModel: MainViewModel, navController: NavHostController, program: EpgProgram) {
    if (stream == null) return
    // Nothing is navigated when no catch-up playback can be started.
    val playback = viewModel.startCatchupPlayback(stream, program) ?: return
    // The URL is encoded so its own '?', '&' and '/' stay inside the single url argument.
    navController.navigate("player?url=${android.net.Uri.encode(playback.url)}")
}

private fun navigateToLive(stream: LiveStream?, viewModel: MainViewModel, navController: NavHostController) {
    if (stream == null) return
    viewModel.prepareLivePlayback(stream)
    navController.navigate("player?url=${android.net.Uri.encode(liveStreamUrl(viewModel, stream))}")
}

private fun androidx.navigation.NavArgumentBuilder.urlArgument() {
    type = NavType.StringType
}

@Composable
private fun AnimatedContentScope.PlayerDestination(
    appViewModel: MainViewModel, context: android.content.Context, navController: NavHostController,
    watchHistory: androidx.compose.runtime.State<List<WatchHistoryItem>>, parentalLockEnabled: androidx.compose.runtime.State<Boolean>, liveNowTitleTick: androidx.compose.runtime.State<String>, liveNowDescriptionTick: androidx.compose.runtime.State<String>, liveNowImageTick: androidx.compose.runtime.State<String>, entry: androidx.navigation.NavBackStackEntry,
) {
    // A missing argument becomes an empty string, which never counts as live.
    val encodedUrl = entry.arguments?.getString("url") ?: ""
    // Live: /live/ paths, or HLS playlists that are not movies, series or timeshift
    val isLive = encodedUrl.contains("/live/", ignoreCase = true) || (encodedUrl.contains(".m3u8", ignoreCase = true) && !encodedUrl.contains("/movie/", ignoreCase = true) && !encodedUrl.contains("/series/", ignoreCase = true) && !encodedUrl.contains("/timeshift/", ignoreCase = true))

    // Resume order is an explicit positive position from the view model, then the saved history
    // entry for this exact URL, then 0. It is keyed on the URL so later history writes don't move
    // the start point.
    val startPositionMs = androidx.compose.runtime.remember(encodedUrl) { appViewModel.playbackStartPositionMs.takeIf { it > 0L } ?: watchHistory.value.firstOrNull { it.url == encodedUrl }?.positionMs ?: 0L }
    // Title and cover are captured per URL so progress is saved under this playback's details,
    // even if the view model fields change.
    val playbackTitle = androidx.compose.runtime.remember(encodedUrl) { appViewModel.playbackTitle }
    val playbackCoverUrl = androidx.compose.runtime.remember(encodedUrl) { appViewModel.playbackImageUrl }
    
    val hiddenCategories by appViewModel.hiddenCategories.collectAsState()
    val favorites by appViewModel.favorites.collectAsState()
    
    val favoriteIds = androidx.compose.runtime.remember(favorites) {
        favorites.map { it.streamId }.toSet()
    }
    
    val textScale by appViewModel.liveOverlayTextScale.collectAsState()
    
    val appSettings = androidx.compose.runtime.remember(context) { app.zaldebex.player.data.local.AppSettings(context.applicationContext) }
    val recentGroupEnabled by appSettings.liveRecentGroupEnabled.collectAsState(initial = app.zaldebex.player.data.local.LIVE_RECENT_GROUP_DEFAULT)
    
    // Virtual groups come first: favourites (-1) only when there are favourites, recents (-2) only
    // when enabled.
    val liveCategoryItems = androidx.compose.runtime.remember(appViewModel.categories, hiddenCategories, favorites, parentalLockEnabled.value, recentGroupEnabled) {
        val list = mutableListOf<Category>()
        // Ajouter les catégories virtuelles au début
        if (favorites.isNotEmpty()) {
            list.add(Category("-1", "⭐ FAVORIS", 0))
        }
        if (recentGroupEnabled) {
            list.add(Category("-2", "🕒 RÉCENTS", 0))
        }
        
        appViewModel.categories.forEach { category ->
            val isHidden = hiddenCategories.any { it.categoryId == category.categoryId }
            if (!isHidden) {
                // Parental categories are dropped only while the lock is on.
                if (!parentalLockEnabled.value || !isParentalCategory(category.categoryName)) {
                    list.add(category)
                }
            }
        }
        list
    }
    val liveNowSubtitle = liveNowTitleTick.value
    val liveNowDescription = liveNowDescriptionTick.value
    val liveNowImageUrl = liveNowImageTick.value
    val playbackSubtitle = appViewModel.playbackTitle
    val recallNames = appViewModel.recallChannelNames
    // These lists are index-aligned with the streams list, and are empty when not live.
    val channelNames = if (isLive) appViewModel.streams.map { it.name } else emptyList()
    // Blank or missing EPG titles become null so the index alignment holds.
    val channelEpgTitles = if (isLive) appViewModel.streams.map { stream -> appViewModel.currentEpgMap[stream.streamId]?.title.let(appViewModel::decodeEpgText)?.takeUnless { it.isBlank() } } else emptyList()
    val channelIsFavorite = if (isLive) appViewModel.streams.map { stream -> stream.streamId in favoriteIds } else emptyList()
    val visibleCategories = if (isLive) liveCategoryItems else emptyList()
    val selectedLiveCategoryId = appViewModel.selectedLiveCategoryId
    val isChannelCategoryLoading = isLive && appViewModel.isLoading
    val liveOverlayTextScale = textScale
    // This is false when no live channel is playing.
    val isCurrentChannelFavorite = isLive && appViewModel.playingLiveStreamId?.let { it in favoriteIds } == true

    // selectedChannelIndex is -1 when not live or when no stream's URL matches.
    app.zaldebex.player.ui.player.PlayerScreen(
        url = encodedUrl,
        isLiveTV = isLive,
        channelName = liveNowSubtitle,
        programDescription = liveNowDescription,
        streamCoverUrl = liveNowImageUrl,
        startPositionMs = startPositionMs,
        playbackTitle = playbackSubtitle,
        onProgress = { positionMs, durationMs ->
            saveWatchPosition(appViewModel, encodedUrl, playbackTitle, playbackCoverUrl, positionMs, durationMs)
        },
        canPlayNext = {
            nextChannelAvailable(appViewModel, navController, encodedUrl)
        },
        decodeText = { value -> decodeTitle(appViewModel, value) },
        decodeDescription = { value -> decodeDescription(appViewModel, value) },
        recallChannelNames = recallNames,
        getChannelName = { index -> streamNameAt(appViewModel, index) },
        channelNames = channelNames,
        channelEpgTitles = channelEpgTitles,
        channelIsFavorite = channelIsFavorite,
        categories = visibleCategories,
        selectedLiveCategoryId = selectedLiveCategoryId,
        isChannelCategoryLoading = isChannelCategoryLoading,
        liveOverlayTextScale = liveOverlayTextScale,
        selectedChannelIndex = if (isLive) appViewModel.streams.indexOfFirst { liveStreamUrl(appViewModel, it) == encodedUrl } else -1,
        isCurrentChannelFavorite = isCurrentChannelFavorite,
        getChannelEpgTitle = { index -> epgTitleAt(appViewModel, index) },
        onCategorySelected = { category ->
            onCategoryClick(appViewModel, category)
        },
        onLiveChannelSelected = { index ->
            onChannelClick(appViewModel, context, index)
        },
        onBack = { onBack(navController) }
    )
}
