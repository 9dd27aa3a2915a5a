package app.zaldebex.player

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.LIVE_RECENT_GROUP_DEFAULT
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.channels.ChannelScreen

// Builds the live channel screen: its categories, favourites, recents, and the callbacks it passes on.
@Composable
private fun AnimatedContentScope.LiveChannelsScreen(
    viewModel: MainViewModel,
    context: Context,
    navController: NavHostController,
    filterCategoryFocusRequester: FocusRequester,
    autoFocusFilterCategoryAfterZapPreview: MutableState<Boolean>,
    bottomNavigationOptions: NavOptions,
    parentalControlFilterState: State<Boolean>,
) {
    val parentalControlFilterVisible by parentalControlFilterState
    val liveCatalogCount = viewModel.catalogCounts["live"]
    // Keyed on the live count, so the sync runs on first composition and again whenever that count
    // changes.
    LaunchedEffect(liveCatalogCount) { viewModel.syncCatalogIfChanged("live") }
    val hiddenCategoryRows by viewModel.hiddenCategories.collectAsState()
    val favoriteChannelRows by viewModel.favorites.collectAsState()
    // remember keeps one AppSettings per context, and the application context keeps it from
    // holding the activity.
    val appSettings = remember(context) {
        AppSettings(context.applicationContext)
    }
    val liveRecentGroupEnabled by appSettings.liveRecentGroupEnabled.collectAsState(
        initial = LIVE_RECENT_GROUP_DEFAULT,
    )
    // The keys rebuild the list whenever the provider categories, hidden rows, favourites,
    // parental filter or recents setting change.
    val categories = remember(
        viewModel.categories,
        hiddenCategoryRows,
        favoriteChannelRows,
        parentalControlFilterVisible,
        liveRecentGroupEnabled,
    ) {
        // Pseudo-categories for favourites and recents come first, then the visible provider categories.
        mutableListOf<Category>().apply {
            // A category is dropped if its id matches any hidden row, or if the parental filter is
            // on and its name is parental.
            val visibleCategories = viewModel.categories.filterNot { category ->
                hiddenCategoryRows.any { it.categoryId == category.categoryId } ||
                    (parentalControlFilterVisible && isParentalCategory(category.categoryName))
            }
            if (favoriteChannelRows.isNotEmpty()) {
                // The favourites row appears only once at least one favourite exists, while the
                // recents row depends only on the setting and may be empty.
                add(Category("-1", "⭐ FAVORIS", 0))
            }
            if (liveRecentGroupEnabled) {
                add(Category("-2", "🕒 RÉCENTS", 0))
            }
            addAll(visibleCategories)
        }
    }

    // Callbacks are remembered to stay stable across recompositions, but isFavorite is rebuilt
    // because it reads the latest favourites.
    ChannelScreen(
        liveStreams = viewModel.streams,
        categories = categories,
        liveStreamCount = viewModel.catalogCounts["live"],
        selectedLiveCategoryId = viewModel.selectedLiveCategoryId,
        selectedLiveStreamId = viewModel.selectedLiveStreamId,
        epgPrograms = viewModel.epgPrograms,
        currentEpgMap = viewModel.currentEpgMap,
        isFavorite = { streamId: Int -> favoriteChannelRows.any { it.streamId == streamId } },
        onToggleFavorite = remember(viewModel) {
            { stream: LiveStream -> viewModel.toggleFavorite(stream) }
        },
        onSelectCategory = remember(viewModel) {
            { category: app.zaldebex.player.data.model.Category ->
                viewModel.recordLiveCategoryUsage(category.categoryId)
                viewModel.fetchStreams(category.categoryId)
            }
        },
        onChannelPlayed = remember(viewModel, navController) {
            { stream: LiveStream ->
                viewModel.prepareLivePlayback(stream)
                // The stream URL is encoded because it carries its own '/', '?' and '&', which
                // would otherwise break the "url" query argument of the player route.
                navController.navigate("player?url=${Uri.encode(liveStreamUrl(viewModel, stream))}")
            }
        },
        onChannelSelected = remember(viewModel) {
            { stream: LiveStream ->
                viewModel.setSelectedChannelIcon(stream.streamIcon)
                viewModel.setSelectedChannelName(stream.name)
                viewModel.fetchEpg(stream.streamId, stream.epgChannelId)
            }
        },
        epgDecoder = remember(viewModel) {
            { text: String? -> viewModel.decodeEpgText(text) }
        },
        initialChannelListVisible = autoFocusFilterCategoryAfterZapPreview.value,
        onSessionChannelListHidden = remember(autoFocusFilterCategoryAfterZapPreview) {
            { autoFocusFilterCategoryAfterZapPreview.value = false }
        },
        onZapControlsVisible = remember(autoFocusFilterCategoryAfterZapPreview) {
            { autoFocusFilterCategoryAfterZapPreview.value = true }
        },
        onChannelListRequested = remember(autoFocusFilterCategoryAfterZapPreview) {
            { autoFocusFilterCategoryAfterZapPreview.value = true }
        },
        filterCategoryFocusRequester = filterCategoryFocusRequester,
        onShowArchive = remember(viewModel, navController) {
            {
                viewModel.openCatchupGuide()
                navController.navigate("epg")
            }
        },
        onSelectArchiveChannel = remember(viewModel, navController) {
            { stream: LiveStream ->
                if ((stream.tvArchive ?: 0) > 0) {
                    // Only channels with tvArchive above zero open the catch-up guide; null counts
                    // as zero, so other channels do nothing.
                    viewModel.selectCatchupStream(stream)
                    navController.navigate("epg")
                }
            }
        },
        playbackUrlProvider = remember(viewModel) {
            { stream: LiveStream -> liveStreamUrl(viewModel, stream) }
        },
        onBackToHome = remember(navController, bottomNavigationOptions) {
            {
                // popBackStack returns false when there is nothing left to pop; in that case go to
                // Home so Back always ends somewhere.
                if (!navController.popBackStack()) {
                    navController.navigate(Screen.Home.route, bottomNavigationOptions)
                }
            }
        },
    )
}
