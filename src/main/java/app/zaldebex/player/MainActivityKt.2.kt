package app.zaldebex.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import androidx.navigation.NavOptionsBuilder
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.utils.LicenseAccess
import app.zaldebex.player.utils.TrialAccess

@Stable
private fun MutableState<LicenseAccess?>.readLicenseAccess(): LicenseAccess? = value

@Stable
private fun MutableState<TrialAccess>.readTrialAccess(): TrialAccess = value

@Suppress("NOTHING_TO_INLINE")
@Stable
private inline fun MutableState<LicenseAccess?>.onLicenseAccessChanged(access: LicenseAccess?) {
    value = access
}

@Suppress("NOTHING_TO_INLINE")
@Stable
private inline fun MutableState<TrialAccess>.onTrialAccessChanged(access: TrialAccess) {
    value = access
}

@Stable
private fun MutableLongState.readLastBackPress(): Long = longValue

@Stable
private fun NavigateToScreenWithFocus(
    currentRoute: String?,
    mainViewModel: MainViewModel,
    categoriesFocusRequester: FocusRequester,
    vodCategoriesFocusRequester: FocusRequester,
    seriesCategoriesFocusRequester: FocusRequester,
    showBottomBarRoutes: Set<String>,
    navController: NavHostController,
    commonNavOptions: NavOptions,
    showBottomBar: MutableState<Boolean>,
    screen: Screen
) {
    // If already on this screen, request focus if applicable
    if (currentRoute == screen.route) {
        // Re-selecting the current section only moves focus to its category list, and only when
        // that list has items, so there is something to focus.
        when (screen) {
            Screen.Live -> {
                if (mainViewModel.categories.isNotEmpty()) {
                    requestFocusSafely(categoriesFocusRequester)
                }
            }
            Screen.Films -> {
                if (mainViewModel.vodCategories.isNotEmpty()) {
                    requestFocusSafely(vodCategoriesFocusRequester)
                }
            }
            Screen.Series -> {
                if (mainViewModel.seriesCategories.isNotEmpty()) {
                    requestFocusSafely(seriesCategoriesFocusRequester)
                }
            }
            else -> {}
        }
        // Returning here means selecting the current section never pushes a duplicate entry.
        return
    }
    
    // Open the catch-up guide before navigating to it
    if (screen == Screen.Guide) {
        // The catch-up guide is opened before navigation, so the guide screen finds it already
        // open.
        mainViewModel.openCatchupGuide()
    }
    
    if (currentRoute != screen.route) {
        // For routes in showBottomBarRoutes, the bar is hidden first and the destination decides
        // when to show it again.
        if (showBottomBarRoutes.contains(screen.route)) {
            showBottomBar.write(false) // Hide bottom bar when navigating
        }
        navController.navigate(screen.route, commonNavOptions)
    }
}

@Stable
private fun NavigateToScreen(
    currentRoute: String?,
    showBottomBarRoutes: Set<String>,
    navController: NavHostController,
    commonNavOptions: NavOptions,
    showBottomBar: MutableState<Boolean>,
    screen: Screen
) {
    if (currentRoute != screen.route) {
        if (showBottomBarRoutes.contains(screen.route)) {
            showBottomBar.write(false) // Hide bottom bar when navigating
        }
        navController.navigate(screen.route, commonNavOptions)
    }
}

private fun DisposableEffectScope.SetupRemoteKeys(
    activity: MainActivity?,
    navigateToRootSection: (Screen) -> Unit,
    mainViewModel: MainViewModel,
    currentRoute: String?,
    navController: NavHostController
): DisposableEffectResult {
    // The handler returns true when it consumes the key and false to let normal key handling
    // proceed. The lambda captures currentRoute and navController from the moment the effect ran,
    // so the effect must be re-run when the route changes or the checks below see a stale route.
    activity?.setFormulerRemoteKeyHandler { kc ->
        when (kc) {
            170 -> { // KEYCODE_TV
                navigateToRootSection(Screen.Live)
                true
            }
            84 -> { // KEYCODE_SEARCH
                if (currentRoute != "search") {
                    navController.navigate("search") {
                        launchSingleTop = true
                    }
                }
                true
            }
            82 -> { // KEYCODE_MENU → Home
                navigateToRootSection(Screen.Home)
                true
            }
            184 -> { // KEYCODE_PROG_GREEN
                // The colour keys act only on Home. Elsewhere they return false so the focused
                // screen can still receive them.
                if (currentRoute == Screen.Home.route) {
                    navController.navigate("search") {
                        launchSingleTop = true
                    }
                    true
                } else false
            }
            172 -> { // KEYCODE_GUIDE
                val r = currentRoute
                // The guide is opened on every press, even when already on the guide route. Only
                // the navigation is skipped there, which keeps launchSingleTop from being relied
                // on alone.
                mainViewModel.openCatchupGuide()
                if (r != Screen.Guide.route) {
                    navController.navigate(Screen.Guide.route) {
                        launchSingleTop = true
                    }
                }
                true
            }
            176 -> { // KEYCODE_SETTINGS
                navigateToRootSection(Screen.Settings)
                true
            }
            183 -> { // KEYCODE_PROG_RED
                if (currentRoute == Screen.Home.route) {
                    mainViewModel.refreshContent()
                    true
                } else false
            }
            185 -> { // KEYCODE_PROG_YELLOW
                if (currentRoute == Screen.Home.route) {
                    navigateToRootSection(Screen.Playlists)
                    true
                } else false
            }
            186 -> { // KEYCODE_PROG_BLUE
                if (currentRoute == Screen.Home.route) {
                    navigateToRootSection(Screen.Settings)
                    true
                } else false
            }
            else -> false
        }
    }
    // Clearing the handler on dispose stops the activity from calling a lambda that holds a
    // discarded navController and route.
    return onDispose {
        activity?.setFormulerRemoteKeyHandler(null)
    }
}

@Composable
private fun NavContentForRoute(
    currentRoute: String?,
    navController: NavHostController,
    commonNavOptions: NavOptions
) {
    when (currentRoute) {
        Screen.Live.route -> {
            val config = LocalConfiguration.current
            val baseW = config.screenWidthDp
            val baseH = config.screenHeightDp
        }
    }
}

@Stable
private fun HandleBackPress(
    navController: NavHostController,
    activity: MainActivity?,
    context: Context,
    lastBackPressTime: MutableLongState
) {
    // Si on peut revenir en arrière dans la navigation, on le fait
    if (!navController.popBackStack()) {
        val currentTime = System.currentTimeMillis()
        // Two presses within 2000 ms exit, and the boundary is inclusive. For example, a first
        // press at 10000 stores 10000, and a second press at 11500 gives 1500, which is at most
        // 2000, so the task finishes. A press at 12500 would only re-arm the timer.
        if (currentTime - lastBackPressTime.readLastBackPress() <= 2000L) {
            activity?.finishAndRemoveTask()
        } else {
            // The timestamp is stored only when the toast is shown, so each toast starts a new
            // 2-second window.
            lastBackPressTime.longValue = currentTime
            Toast.makeText(context, "Appuyez encore sur Retour pour quitter", Toast.LENGTH_SHORT).show()
        }
    }
}

@Stable
private fun PopBackOrHome(
    navController: NavHostController,
    commonNavOptions: NavOptions
) {
    // When the back stack is empty, this goes to Home instead of leaving the screen blank.
    if (!navController.popBackStack()) {
        // If there is nothing to pop, go Home explicitly
        navController.navigate(Screen.Home.route, commonNavOptions)
    }
}

@Stable
private fun CreateBooleanState(): MutableState<Boolean> = mutableStateOf(false)

@Stable
private fun MutableState<Boolean>.read(): Boolean = value

@Suppress("NOTHING_TO_INLINE")
@Stable
private inline fun MutableState<Boolean>.write(value: Boolean) {
    this.value = value
}

@Stable
private fun NavOptionsBuilder.ConfigureHomeNavOptions() {
    // Popping up to Home with saveState keeps Home as the stack base. restoreState then brings
    // back each section's saved state when it is selected again.
    popUpTo(Screen.Home.route) {
        saveState = true
    }
    launchSingleTop = true
    restoreState = true
}

@Suppress("NOTHING_TO_INLINE")
@Composable
private inline fun BottomBarContent(
    shouldShowBottomBar: Boolean,
    showBottomBar: Boolean,
    screens: List<Screen>,
    navigateToRootSection: (Screen) -> Unit,
    navBackStackEntry: State<NavBackStackEntry?>
) {
    // The bar needs both the route-based flag and the runtime toggle to be shown.
    if (shouldShowBottomBar && showBottomBar) {
        MobileBottomNavigation(
            screens,
            navBackStackEntry.value?.destination,
            navigateToRootSection
        )
    }
}
