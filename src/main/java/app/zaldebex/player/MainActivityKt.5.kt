package app.zaldebex.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.epg.EPGScreen
import app.zaldebex.player.ui.settings.ListManagementScreen

// Settings callbacks and navigation actions, plus the list management and catchup destinations.
private fun onNetworkBufferChanged(model: MainViewModel, value: String) {
    model.setNetworkBuffer(value)
}

private fun onLiveStreamFormatChanged(model: MainViewModel, value: String) {
    model.setLiveStreamFormat(value)
}

private fun onPlayerEngineChanged(model: MainViewModel, value: String) {
    model.setPlayerEngine(value)
}

private fun onPreferredSubtitleLangChanged(model: MainViewModel, value: String) {
    model.setPreferredSubtitleLang(value)
}

private fun onParentalControlChanged(model: MainViewModel, enabled: Boolean) {
    model.setParentalControl(enabled)
}

private fun onParentalPinChanged(model: MainViewModel, newPin: String) {
    model.setParentalPin(newPin)
}

private fun openListManagement(navController: NavHostController) {
    navController.navigate("list_management")
}

private fun openActivation(navController: NavHostController) {
    navController.navigate("activation")
}

private fun navigateBack(navController: NavHostController) {
    navController.popBackStack()
}

private fun resetSettingsAction(model: MainViewModel) {
    model.resetSettings()
}

@Composable
private fun listManagementDestination(
    model: MainViewModel,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val hiddenState = model.hiddenCategories.collectAsState()
    // Tab starts at "live" and survives recomposition only; it is not saved across leaving this
    // destination or process death.
    val currentTabState = remember { mutableStateOf("live") }
    // Any tab value other than the three known ones shows an empty list rather than failing.
    val categories =
        when (currentTabState.value) {
            "live" -> model.categories
            "vod" -> model.vodCategories
            "series" -> model.seriesCategories
            else -> emptyList()
        }

    ListManagementScreen(
        categories = categories,
        hiddenIds = hiddenCategoriesOf(hiddenState).map { category -> category.categoryId },
        currentTab = currentTabState.value,
        onTabChange = remember { { tab -> setTabSelection(currentTabState, tab) } },
        onToggleVisibility = remember(model) { { categoryId -> model.toggleCategoryVisibility(categoryId, currentTabState.value) } },
        onMoveCategory = remember(model) { { categoryId, direction -> model.moveCategory(categoryId, currentTabState.value, direction) } },
        onShowAll = remember(model) {
            { type ->
                setTabSelection(currentTabState, type)
                // Tab is switched first so the screen shows the list that the bulk change applies
                // to.
                model.showAllCategories(type)
            }
        },
        onHideAll = remember(model) {
            { type ->
                setTabSelection(currentTabState, type)
                model.hideAllCategories(type)
            }
        },
    )
}

@Composable
private fun catchupDestination(
    model: MainViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Keyed on Unit, so this runs once each time the destination enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        catchupEffect(model)
    }

    val stream = model.selectedCatchupStream
    // Only categories that contain at least one catchup stream
    val catchupCategories = model.categories.filter { category ->
        model.catchupStreams.any { it.categoryId == category.categoryId }
    }
    // With no catchup stream selected, name and icon fall back to the selected channel;
    // canWatchCatchup is then false, since a missing tvArchive counts as 0.
    val displayName = stream?.name ?: model.selectedChannelName
    val displayIcon = stream?.streamIcon ?: model.selectedChannelIcon

    // Lambdas that capture stream are keyed on it, so selecting another catchup channel rebuilds
    // them instead of keeping the old stream.
    EPGScreen(
        channelName = displayName,
        channelIcon = displayIcon,
        programs = model.epgPrograms,
        hasCatchup = model.hasCatchupAvailable,
        canWatchCatchup = (stream?.tvArchive ?: 0) > 0,
        decodeText = remember(model) { { value -> model.decodeEpgText(value) } },
        categories = catchupCategories,
        catchupStreams = model.catchupStreams,
        selectedCatchupStreamId = stream?.streamId,
        onCatchupChannelSelect = remember(model) { { selected -> model.selectCatchupStream(selected) } },
        selectedProgramId = model.selectedCatchupProgramStart,
        selectedTabIndex = model.selectedCatchupDay,
        onArchiveProgramClick = remember(model) { { program, index -> model.selectCatchupProgram(program, index) } },
        onTabSelect = remember(model) { { tabIndex -> model.selectedCatchupDay = tabIndex } },
        getCountdown = remember(stream, model) { { program -> catchupProgramLabel(stream, model, program) } },
        onProgramClick = remember(stream, model, navController) {
            { program -> onCatchupProgramClick(stream, model, navController, program) }
        },
        onActionClick = remember(stream, model, navController) {
            { onCatchupAction(stream, model, navController) }
        },
    )
}
