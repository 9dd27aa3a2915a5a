/*
 * Builds the app's top-level navigation and the helpers its screens call. AppNavigation reads the
 * licence and trial gate, re-reading it on each route change, and starts managed playlist sync and
 * the VPN service for an active licence. AppRoutes moves the user off splash once auto-login ends,
 * installs the remote-key handler and the BACK handler, and passes all shared state to
 * appNavigationContent. appNavigationContent lays out either the side navigation or the overlay
 * bottom bar around a NavHost whose graph comes from navGraphContent. The remaining functions
 * serve individual destinations: activation, settings, list management, catch-up, live channel
 * zapping and the TV side rail.
 */
@file:JvmMultifileClass
@file:JvmName("MainActivityKt")

package app.zaldebex.player

import android.content.Context
import android.net.Uri
import android.view.KeyEvent as AndroidKeyEvent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navOptions
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.activation.ActivationScreen
import app.zaldebex.player.ui.epg.EPGScreen
import app.zaldebex.player.ui.main.DirectChannel
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.settings.ListManagementScreen
import app.zaldebex.player.ui.settings.SettingsScreen
import app.zaldebex.player.ui.theme.panelBorder
import app.zaldebex.player.ui.theme.surfaceDark
import app.zaldebex.player.ui.trial.TrialExpiredScreen
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.LicenseAccess
import app.zaldebex.player.utils.TrialAccess
import app.zaldebex.player.utils.ZaldebexEdition
import app.zaldebex.player.utils.readTrialAccess
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.emptyList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.zaldebex.player.utils.ManagedVpnService
import app.zaldebex.player.utils.fetchVpnPolicy

/**
 * Full-screen placeholder with the app icon above a spinner, centred on the theme background.
 */
@Composable
internal fun StartupScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.zaldebex_icon_uhd),
                contentDescription = null,
                modifier = Modifier.size(128.dp),
            )
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Fixed channel entries. Each gives DirectChannel a display name, an .m3u8 stream URL and an image
 * URL, in that order.
 */
private val TV5MONDE_DIRECT_CHANNELS = listOf(
    DirectChannel(
        "TV5 MONDE Style",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(style1)/variant.m3u8",
        "https://images.unsplash.com/photo-1539109136881-3be0616acf4b?auto=format&fit=crop&w=960&q=80",
    ),
    DirectChannel(
        "TV5 MONDE+ Voyage",
        "https://d1qvkge2x4ev90.cloudfront.net/v1/master/3722c60a815c199d9c0ef36c5b73da68a62b09d1/cc-8q6p9i1t9dw2k/tvfvo.m3u8?ads.device_did=zaldebex-android&ads.device_dnt=0&ads.app_domain=player-app.example&ads.app_name=ZALDEBEX&ads.consent=&ads.ssai_vendor=SSSLIVE&ads.service_id=FR1800004EP",
        "https://images.unsplash.com/photo-1500534623283-312aade485b7?auto=format&fit=crop&w=960&q=80",
    ),
    DirectChannel(
        "TV5 MONDE+ Chefs",
        "https://d17g2p9a7he1mu.cloudfront.net/v1/master/3722c60a815c199d9c0ef36c5b73da68a62b09d1/cc-b4dzadk8a25ad/tv5ch.m3u8?ads.device_did=zaldebex-android&ads.device_dnt=0&ads.app_domain=player-app.example&ads.app_name=ZALDEBEX&ads.consent=&ads.ssai_vendor=SSSLIVE&ads.service_id=FR1300003HM",
        "https://images.unsplash.com/photo-1556910103-1c02745aae4d?auto=format&fit=crop&w=960&q=80",
    ),
    DirectChannel(
        "TV5 MONDE Orient",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(orient)/variant.m3u8",
        "https://images.unsplash.com/photo-1466442929976-97f336a657be?auto=format&fit=crop&w=960&q=80",
    ),
    DirectChannel(
        "TV5 MONDE Info",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(info)/variant.m3u8",
        "https://images.unsplash.com/photo-1495020689067-958852a7765e?auto=format&fit=crop&w=960&q=80",
    ),
    DirectChannel(
        "TiV5 MONDE Kids",
        "http://ott.tv5monde.com/Content/HLS/Live/channel(tivi5)/variant.m3u8",
        "https://images.unsplash.com/photo-1566576912321-d58ddd7a6088?auto=format&fit=crop&w=960&q=80",
    ),
)

/**
 * The URL a live stream plays from, built by the view model from its id and direct source.
 * liveStreamIndexOf relies on this to find a stream by URL, so both must build URLs the same way.
 */
internal fun liveStreamUrl(model: MainViewModel, stream: LiveStream): String =
    model.liveUrlFor(stream.streamId, stream.directSource)

/**
 * True when the group name contains any of the listed fragments as a substring. For example,
 * "Films Adultes" lowercases to "films adultes" and matches "adult".
 */
internal fun isParentalCategory(name: String): Boolean {
    // Locale.ROOT keeps lowercasing independent of the device language, so accented fragments such
    // as "érot" still match names like "Érotique".
    val normalized = name.lowercase(Locale.ROOT)
    return listOf("adult", "adulte", "xxx", "+18", "18+", "porn", "erotic", "érot")
        .any { normalized.contains(it) }
}

/**
 * Reading through these helpers inside a composable subscribes it to the state, just like reading
 * value directly, so a change triggers recomposition.
 */
@Stable
private fun MutableState<LicenseAccess?>.readLicenseAccess(): LicenseAccess? = value

@Stable
private fun MutableState<TrialAccess>.readTrialAccess(): TrialAccess = value

/**
 * Setters matching the readers above. Because they write snapshot state, any composable that read
 * the value recomposes.
 */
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

/**
 * Time of the last BACK press that showed the exit toast. It is 0 until the first such press.
 */
@Stable
private fun MutableLongState.readLastBackPress(): Long = longValue

/**
 * Root-section navigation with focus handling. Selecting the section already shown moves focus
 * into its category list instead of navigating. AppRoutes passes its live, films and series
 * requesters as the three category requesters, and passes an empty route set, so from there the
 * bottom bar flag is never written.
 */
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
        // Focus is requested only when the category list has items. This avoids asking for focus
        // on a requester whose list has no focusable items yet.
        when (screen) {
            Screen.Live -> {
                // For example, pressing Live while on Live with 12 categories loaded moves focus
                // into the category list. With none loaded, the call does nothing.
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
        return
    }
    
    // Open the catch-up guide before navigating to it
    if (screen == Screen.Guide) {
        // The guide state is set up before navigating, so the Guide destination opens with
        // catch-up data already requested.
        mainViewModel.openCatchupGuide()
    }
    
    // commonNavOptions pops up to Home and restores saved state, so switching between root
    // sections keeps one entry per section rather than stacking them.
    if (currentRoute != screen.route) {
        if (showBottomBarRoutes.contains(screen.route)) {
            // Only routes in showBottomBarRoutes change the flag. Any other route leaves the bar
            // as it was.
            showBottomBar.write(false) // Hide bottom bar when navigating
        }
        navController.navigate(screen.route, commonNavOptions)
    }
}

/**
 * Same navigation as NavigateToScreenWithFocus, without the focus step when the route is already
 * current.
 */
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

/**
 * Connects the activity's remote-key callback to navigation for as long as the effect lives. The
 * callback returns true when a key is handled and false to let the key pass on. currentRoute is
 * captured when the effect starts, and AppRoutes restarts the effect on each route change so it
 * stays current.
 */
private fun DisposableEffectScope.SetupRemoteKeys(
    activity: MainActivity?,
    navigateToRootSection: (Screen) -> Unit,
    mainViewModel: MainViewModel,
    currentRoute: String?,
    navController: NavHostController
): DisposableEffectResult {
    // A null activity sets no handler, which is how AppRoutes turns remote keys off while the gate
    // is shut.
    activity?.setFormulerRemoteKeyHandler { keyCode ->
        when (keyCode) {
            // The TV key jumps to the Live section and, if Live is already shown, focuses its
            // category list.
            AndroidKeyEvent.KEYCODE_TV -> {
                navigateToRootSection(Screen.Live)
                true
            }
            AndroidKeyEvent.KEYCODE_SEARCH -> {
                // Skipping the navigation when already on search avoids a duplicate entry.
                // launchSingleTop also guards the other cases.
                if (currentRoute != "search") {
                    navController.navigate("search") {
                        launchSingleTop = true
                    }
                }
                true
            }
            AndroidKeyEvent.KEYCODE_MENU -> {
                navigateToRootSection(Screen.Home)
                true
            }
            // The colour keys act only on the Home route. On any other route they return false so
            // the focused screen can use them.
            AndroidKeyEvent.KEYCODE_PROG_GREEN -> {
                if (currentRoute == Screen.Home.route) {
                    navController.navigate("search") {
                        launchSingleTop = true
                    }
                    true
                } else false
            }
            // The guide key always calls openCatchupGuide, even on the Guide route, and navigates
            // only when not already there.
            AndroidKeyEvent.KEYCODE_GUIDE -> {
                mainViewModel.openCatchupGuide()
                if (currentRoute != Screen.Guide.route) {
                    navController.navigate(Screen.Guide.route) {
                        launchSingleTop = true
                    }
                }
                true
            }
            AndroidKeyEvent.KEYCODE_SETTINGS -> {
                navigateToRootSection(Screen.Settings)
                true
            }
            // Red refreshes content, yellow opens playlists and blue opens settings, each only
            // from Home.
            AndroidKeyEvent.KEYCODE_PROG_RED -> {
                if (currentRoute == Screen.Home.route) {
                    mainViewModel.refreshContent()
                    true
                } else false
            }
            AndroidKeyEvent.KEYCODE_PROG_YELLOW -> {
                if (currentRoute == Screen.Home.route) {
                    navigateToRootSection(Screen.Playlists)
                    true
                } else false
            }
            AndroidKeyEvent.KEYCODE_PROG_BLUE -> {
                if (currentRoute == Screen.Home.route) {
                    navigateToRootSection(Screen.Settings)
                    true
                } else false
            }
            else -> false
        }
    }
    // Removes the callback when the key changes or the composition leaves, so a stale route
    // captured in the old lambda is never used.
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

/**
 * BACK handling. It first pops the navigation stack, and only at the root does it use a
 * press-twice-to-exit rule with a 2000 ms window.
 */
@Stable
private fun HandleBackPress(
    navController: NavHostController,
    activity: MainActivity?,
    context: Context,
    lastBackPressTime: MutableLongState
) {
    // Si on peut revenir en arrière dans la navigation, on le fait
    if (navController.previousBackStackEntry == null || !navController.popBackStack()) {
        // Reached when there is no previous entry or the pop failed. For example, a press at t=10
        // 000 ms shows the toast and records 10 000, and a second press at 11 500 ms (1500 ≤ 2000)
        // closes the task.
        val currentTime = System.currentTimeMillis()
        // With the initial value of 0, the first press is always far outside the window, so it
        // shows the toast.
        if (currentTime - lastBackPressTime.readLastBackPress() <= 2000L) {
            activity?.finishAndRemoveTask()
        } else {
            // A late press restarts the window rather than exiting, so two presses 3 s apart show
            // the toast twice.
            lastBackPressTime.longValue = currentTime
            Toast.makeText(context, "Appuyez encore sur Retour pour quitter", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Pops one entry, or navigates to Home with the shared options when the stack has nothing left to
 * pop.
 */
@Stable
private fun PopBackOrHome(
    navController: NavHostController,
    commonNavOptions: NavOptions
) {
    if (!navController.popBackStack()) {
        // If there is nothing to pop, go Home explicitly
        navController.navigate(Screen.Home.route, commonNavOptions)
    }
}

/**
 * Callers wrap this in remember. Called without it, each recomposition would get a fresh false
 * state.
 */
@Stable
private fun CreateBooleanState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Reads and writes the flag through the snapshot, with the same recomposition effect as using
 * value directly.
 */
@Stable
private fun MutableState<Boolean>.read(): Boolean = value

@Suppress("NOTHING_TO_INLINE")
@Stable
private inline fun MutableState<Boolean>.write(value: Boolean) {
    this.value = value
}

/**
 * Shared options for root sections. Each navigation clears entries above Home while saving their
 * state, reuses the top entry if it matches, and restores the saved state of the target section.
 */
@Stable
private fun NavOptionsBuilder.ConfigureHomeNavOptions() {
    // Home itself stays on the stack, so BACK from any section returns to Home before the exit
    // rule in HandleBackPress applies.
    popUpTo(Screen.Home.route) {
        saveState = true
    }
    launchSingleTop = true
    restoreState = true
}

/**
 * Draws the mobile bottom bar only when both flags are true. The current destination is read from
 * the back-stack state so the bar can highlight the active section.
 */
@Suppress("NOTHING_TO_INLINE")
@Composable
private inline fun BottomBarContent(
    shouldShowBottomBar: Boolean,
    showBottomBar: Boolean,
    screens: List<Screen>,
    noinline navigateToRootSection: (Screen) -> Unit,
    navBackStackEntry: State<NavBackStackEntry?>
) {
    if (shouldShowBottomBar && showBottomBar) {
        MobileBottomNavigation(
            screens,
            navBackStackEntry.value?.destination,
            navigateToRootSection
        )
    }
}

/**
 * Lays out one frame of the app around the NavHost. It collects the view-model flows the graph
 * needs, shows the update dialog when a release is pending, and places the navigation chrome
 * either beside the NavHost or over it, depending on the licence flags.
 */
@Composable
fun appNavigationContent(
    model: MainViewModel,
    isReady: Boolean,
    isBlocked: Boolean,
    isPremium: Boolean,
    homeItems: List<NavigationItem>,
    extraItems: List<NavigationItem>,
    onRouteSelected: (String) -> Unit,
    homeFocus: FocusRequester,
    currentRoute: String,
    homeContentFocus: FocusRequester,
    liveFocus: FocusRequester,
    filmsFocus: FocusRequester,
    seriesFocus: FocusRequester,
    activity: MainActivity,
    backStackEntry: State<NavBackStackEntry?>,
    liveFilterState: MutableState<Boolean>,
    controller: NavHostController,
    parentalState: State<Boolean>,
    context: Context,
    options: NavOptions,
    manager: ActivationManager,
    stateHolder: MutableState<LicenseAccess?>,
    paddingValues: PaddingValues,
) {
    // The playlist flow starts from an empty list until its first emission, so activePlaylist is
    // null on the first frames.
    val playlists by model.playlists.collectAsState(initial = emptyList())
    val activePlaylistId by model.activePlaylistId.collectAsState()
    // No playlist matches the active id when the list is empty or the id is null or stale.
    // expiresAt is then null, and the side rail shows that no expiry was given.
    val activePlaylist = playlists.find { it.id == activePlaylistId }
    val expiresAt = activePlaylist?.expiresAtMillis

    val watchHistory by model.watchHistory.collectAsState()
    val showHomeBanner by model.showHomeBanner.collectAsState()
    val showContinueWatching by model.showContinueWatching.collectAsState()
    val showTopDocumentaries by model.showTopDocumentaries.collectAsState()
    val preferredSubtitleLang by model.preferredSubtitleLang.collectAsState()
    val networkBuffer by model.networkBuffer.collectAsState()
    val liveStreamFormat by model.liveStreamFormat.collectAsState()
    val playerEngine by model.playerEngine.collectAsState()
    val dnsProvider by model.currentDns.collectAsState()

    // A non-null release keeps the dialog up. Dismissing sets it back to null and clears any
    // error, which removes the dialog on the next frame.
    val currentRelease = model.updateAvailable

    // The progress and error states are collected only while the dialog is shown, so their flows
    // are not watched otherwise.
    if (currentRelease != null) {
        val downloadProgress = model.downloadProgress.collectAsState()
        val updateError = model.updateError.collectAsState()
        // Kept across recompositions so the confirm button's focus request targets the same
        // requester each time.
        val dismissReq = remember { FocusRequester() }
        // The title switches to the download wording as soon as downloadProgress becomes non-null.
        AlertDialog(
            onDismissRequest = { model.setUpdateAvailable(null); model.clearUpdateError() },
            confirmButton = {
                UpdateDialogConfirmButton(currentRelease, model, dismissReq, downloadProgress, updateError)
            },
            dismissButton = {
                UpdateDialogDismissButton(model, downloadProgress)
            },
            title = {
                Text(if (downloadProgress.value != null) "Téléchargement..." else "Mise à jour disponible")
            },
            text = { UpdateDialogText(currentRelease, downloadProgress, updateError) }
        )
    }

    // Main content area, defined once as a lambda and placed differently
    // depending on the layout mode.
    val content: @Composable () -> Unit = {
        mainContent(
            homeItems,
            extraItems,
            onRouteSelected,
            isPremium,
            homeFocus,
            currentRoute,
            homeContentFocus,
            model,
            liveFocus,
            filmsFocus,
            seriesFocus,
            expiresAt,
            activity,
            backStackEntry,
            liveFilterState
        )
    }

    // Exactly one of these two flags can be true, since one needs isPremium and the other its
    // negation. When not ready or when blocked both are false, so content is never drawn and only
    // the NavHost shows. The player fills the screen: the side navigation is not drawn on its route.
    val premiumShowBottomBar = isReady && !isBlocked && isPremium
    // Example: ready, not blocked and without an active licence, on route "player?url=…", this
    // flag is false. Because isPremium is also false, neither chrome is drawn and the NavHost
    // takes the whole row.
    val premiumFullScreen = isReady && !isBlocked && !isPremium && !currentRoute.startsWith("player")

    // Applies the scaffold padding, plus extra margins in full-screen mode.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .then(
                if (premiumFullScreen)
                    Modifier.padding(horizontal = 24.dp, vertical = 20.dp)
                else
                    Modifier
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Full-screen mode: content sits before the NavHost in the row
        if (premiumFullScreen) {
            // In full-screen mode mainContent draws the side navigation here, and the NavHost with
            // weight 1f takes the width left over.
            content()
        }

        // The start destination is always "splash"; currentRoute is only handed to mainContent.
        NavHost(
            navController = controller,
            startDestination = "splash",
            modifier = Modifier.weight(1f),
            builder = remember(
                model, controller, parentalState, activePlaylistId,
                watchHistory, showHomeBanner, showContinueWatching, showTopDocumentaries,
                onRouteSelected, isReady, context, liveFilterState, options, playlists, manager,
                dnsProvider, networkBuffer, liveStreamFormat, playerEngine, preferredSubtitleLang
            ) {
                {
                    // remember returns the same builder until one of its keys changes. A new
                    // builder makes NavHost rebuild the graph with the current values that
                    // navGraphContent wraps.
                    navGraphContent(
                        model, controller, onRouteSelected, homeContentFocus, isReady,
                        parentalState, activePlaylistId, watchHistory,
                        showHomeBanner, showContinueWatching, showTopDocumentaries,
                        isBlocked, homeFocus, context, liveFilterState, liveFocus,
                        options, filmsFocus, seriesFocus, manager, playlists, stateHolder,
                        dnsProvider, networkBuffer, liveStreamFormat, playerEngine,
                        preferredSubtitleLang,
                        this
                    )
                }
            }
        )
    }

    // Overlay mode: the content is drawn over the whole padded area.
    if (premiumShowBottomBar) {
        // Drawn after the Row, so the bottom bar sits on top of the NavHost. mainContent aligns it
        // to the bottom centre.
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            content()
        }
    }
}

internal fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Activation destination. When a trial has existed and lapsed, the column splits evenly between
 * the expired notice and the activation form. Otherwise the form fills the screen.
 */
@Composable
internal fun AnimatedContentScope.activationRoute(
    manager: ActivationManager,
    navController: NavHostController,
    licenseAccess: MutableState<LicenseAccess?>,
    entry: NavBackStackEntry,
) {
    val context = LocalContext.current
    // Read once when the destination enters composition. After that, only onTrialVerified updates
    // it.
    val trialAccess = remember { mutableStateOf(readTrialAccess(context)) }
    val trial = trialAccess.readTrialAccess()
    Column(modifier = Modifier.fillMaxSize()) {
        // An expiresAtMillis of 0 or less means no trial has been recorded, so the expired notice
        // is not shown.
        if (trial.expiresAtMillis > 0L && !trial.isActive) {
            Box(modifier = Modifier.weight(1f)) { TrialExpiredScreen() }
        }
        // Both boxes have weight 1f, so each takes half the height when the notice is present.
        Box(modifier = Modifier.weight(1f)) {
            ActivationScreen(
                activationManager = manager,
                onActivated = { access ->
                    licenseAccess.value = access
                    // Leave the activation screen out of the back stack once activated
                    navController.navigate("main_menu") {
                        // Removes activation and everything above it from the stack, so BACK from
                        // main_menu cannot reach the form again.
                        popUpTo("activation") { inclusive = true }
                    }
                },
                onContinue = if (trial.isActive) { { leaveActivation(navController) } } else null,
                onTrialVerified = { access ->
                    trialAccess.onTrialAccessChanged(access)
                    leaveActivation(navController)
                },
                onBack = if (navController.previousBackStackEntry == null) null else {
                    { navController.popBackStack() }
                },
            )
        }
    }
}

// Back to splash, which sends the user on to the route that the licence, trial and session call for.
private fun leaveActivation(navController: NavHostController) {
    navController.navigate("splash") {
        popUpTo("activation") { inclusive = true }
    }
}

/**
 * Settings destination. It collects each setting from the view model and connects every
 * SettingsScreen callback to a setter or a navigation action. Values that also feed the graph come
 * in as State parameters instead of being collected again here.
 */
@Composable
internal fun AnimatedContentScope.settingsRoute(
    viewModel: MainViewModel,
    navController: NavHostController,
    dnsState: State<String>,
    networkBufferState: State<String>,
    liveStreamFormatState: State<String>,
    playerEngineState: State<String>,
    preferredSubtitleLangState: State<String>,
    entry: NavBackStackEntry,
) {
    // Each collectAsState subscribes this destination, so changing any of these settings
    // recomposes the screen with the new value.
    val checkUpdatesEnabled by viewModel.checkUpdatesEnabled.collectAsState()
    val autoLoginEnabled by viewModel.autoLoginEnabled.collectAsState()
    val showHomeBanner by viewModel.showHomeBanner.collectAsState()
    val showContinueWatching by viewModel.showContinueWatching.collectAsState()
    val showTopDocumentaries by viewModel.showTopDocumentaries.collectAsState()
    val liveOverlayTextScale by viewModel.liveOverlayTextScale.collectAsState()
    val parentalControlEnabled by viewModel.parentalControlEnabled.collectAsState()
    val parentalControlPin by viewModel.parentalPin.collectAsState()
    // The profiles, activation codes and admin panel entries navigate by plain route without
    // shared options, so each pushes a new entry on the stack.
    SettingsScreen(
        currentDns = dnsState.value,
        onDnsChange = viewModel::updateDns,
        checkUpdatesEnabled = checkUpdatesEnabled,
        onCheckUpdatesChange = viewModel::setCheckUpdates,
        autoLoginEnabled = autoLoginEnabled,
        onAutoLoginChange = viewModel::setAutoLogin,
        showHomeBanner = showHomeBanner,
        onShowHomeBannerChange = viewModel::setShowHomeBanner,
        showContinueWatching = showContinueWatching,
        onShowContinueWatchingChange = viewModel::setShowContinueWatching,
        showTopDocumentaries = showTopDocumentaries,
        onShowTopDocumentariesChange = viewModel::setShowTopDocumentaries,
        liveOverlayTextScale = liveOverlayTextScale,
        onLiveOverlayTextScaleChange = viewModel::setLiveOverlayTextScale,
        networkBuffer = networkBufferState.value,
        onNetworkBufferChange = { onNetworkBufferChanged(viewModel, it) },
        liveFormat = liveStreamFormatState.value,
        onLiveFormatChange = { onLiveStreamFormatChanged(viewModel, it) },
        playerEngine = playerEngineState.value,
        onPlayerEngineChange = { onPlayerEngineChanged(viewModel, it) },
        subtitleLanguage = preferredSubtitleLangState.value,
        onSubtitleLanguageChange = { onPreferredSubtitleLangChanged(viewModel, it) },
        parentalControlEnabled = parentalControlEnabled,
        onParentalControlChange = { onParentalControlChanged(viewModel, it) },
        parentalPin = parentalControlPin,
        onParentalPinChange = { onParentalPinChanged(viewModel, it) },
        onManageProfiles = { navController.navigate("profiles") },
        onOpenActivationCodes = { navController.navigate("activation_codes") },
        onOpenAdminPanel = { navController.navigate("admin_panel") },
        onResetApp = { resetSettingsAction(viewModel) },
        onOpenListManagement = { openListManagement(navController) },
        onOpenActivation = { openActivation(navController) },
    )
}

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

/**
 * Plain navigations that push the destination on top of settings, so BACK returns to settings.
 */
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

/**
 * List management destination. It keeps the selected tab ("live", "vod" or "series") in local
 * state and shows that tab's groups. Visibility, ordering and show/hide-all changes go to the view
 * model, tagged with the tab.
 */
@Composable
internal fun listManagementDestination(
    model: MainViewModel,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val hiddenState = model.hiddenCategories.collectAsState()
    // Starts on "live" each time the destination enters composition, because remember has no saver
    // here.
    val currentTabState = remember { mutableStateOf("live") }
    // Any tab value other than the three known ones shows an empty list.
    val categories =
        when (currentTabState.value) {
            "live" -> model.categories
            "vod" -> model.vodCategories
            "series" -> model.seriesCategories
            else -> emptyList()
        }

    // The remembered lambdas read currentTabState.value when called, not when created, so they act
    // on whichever tab is current even though they are built once per model.
    ListManagementScreen(
        categories = categories,
        hiddenIds = readHiddenCategories(hiddenState).map { category -> category.categoryId },
        currentTab = currentTabState.value,
        onTabChange = remember { { tab -> setQuery(currentTabState, tab) } },
        onToggleVisibility = remember(model) { { categoryId -> model.toggleCategoryVisibility(categoryId, currentTabState.value) } },
        onMoveCategory = remember(model) { { categoryId, direction -> model.moveCategory(categoryId, currentTabState.value, direction) } },
        onShowAll = remember(model) {
            { type ->
                setQuery(currentTabState, type)
                // The tab state is set from type before the view model call, so the visible tab
                // and the bulk change refer to the same type.
                model.showAllCategories(type)
            }
        },
        onHideAll = remember(model) {
            { type ->
                setQuery(currentTabState, type)
                model.hideAllCategories(type)
            }
        },
    )
}

/**
 * Catch-up guide destination. It refreshes the catch-up streams on entry and shows the EPG for the
 * selected stream, falling back to the last selected channel's name and icon when no catch-up
 * stream is selected.
 */
@Composable
internal fun catchupDestination(
    model: MainViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Keyed on Unit, so the refresh runs once each time the destination enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        refreshCatchupStreams(model)
    }

    // Catch-up state lives in the view model, so it carries over when this destination is left and
    // entered again.
    val stream = model.selectedCatchupStream
    // Only categories that contain at least one catchup stream
    val catchupCategories = model.categories.filter { category ->
        model.catchupStreams.any { it.categoryId == category.categoryId }
    }
    // Example: with no catch-up stream selected, stream is null and the header uses
    // selectedChannelName and selectedChannelIcon.
    val displayName = stream?.name ?: model.selectedChannelName
    val displayIcon = stream?.streamIcon ?: model.selectedChannelIcon

    // A null stream or a tvArchive of 0 gives showPastPrograms false. The play and live callbacks
    // are rebuilt when stream changes, so they always act on the current selection.
    EPGScreen(
        channelName = displayName,
        channelIcon = displayIcon,
        epgPrograms = model.epgPrograms,
        isCatchupAvailable = model.hasCatchupAvailable,
        showPastPrograms = (stream?.tvArchive ?: 0) > 0,
        decodeText = remember(model) { { value -> model.decodeEpgText(value) } },
        categories = catchupCategories,
        channels = model.catchupStreams,
        selectedChannelId = stream?.streamId,
        onChannelSelected = remember(model) { { selected -> model.selectCatchupStream(selected) } },
        selectedCatchupProgramStart = model.selectedCatchupProgramStart,
        selectedCatchupDay = model.selectedCatchupDay,
        onProgramSelected = remember(model) { { program, index -> model.selectCatchupProgram(program, index) } },
        onDaySelected = remember(model) { { tabIndex -> model.selectedCatchupDay = tabIndex } },
        programTitle = remember(model) { { program -> model.decodeEpgText(program.title) } },
        onPlayCatchup = remember(stream, model, navController) {
            { program -> navigateToCatchup(stream, model, navController, program) }
        },
        onWatchLive = remember(stream, model, navController) {
            { navigateToLive(stream, model, navController) }
        },
    )
}

/**
 * Only reorders the arguments into the order saveWatchProgress takes.
 */
internal fun saveProgress(model: MainViewModel, url: String, title: String, imageUrl: String?, positionMs: Long, durationMs: Long) {
    model.saveWatchProgress(url, positionMs, durationMs, title, imageUrl)
}

/**
 * Moves catch-up playback to the next program. It returns false without navigating when the view
 * model has none left.
 */
internal fun tryAdvanceCatchup(model: MainViewModel, nav: NavHostController, currentUrl: String): Boolean {
    // The Elvis return ends the function early, so the navigation below runs only when there is a
    // next program.
    val next = model.advanceCatchupPlayback() ?: return false
    // The URL is encoded because it is passed as a query argument inside the route.
    nav.navigate("player?url=${Uri.encode(next.url)}") {
        popUpTo("player?url=$currentUrl") { inclusive = true }
    }
    return true
}

/**
 * Next live channel in the currently listed group, wrapping around. Returns null when the current
 * URL is not in the list.
 */
internal fun nextLiveStreamUrl(model: MainViewModel, currentUrl: String): String? {
    val streams = model.streams
    val idx = liveStreamIndexOf(model, currentUrl)
    if (idx == -1) return null
    // Example: with 5 streams and idx 4, (4+1)%5 = 0, so zapping past the last channel returns to
    // the first.
    val next = streams[(idx + 1) % streams.size]
    // The view model is prepared with the chosen stream before its URL is returned, so the player
    // and the view model agree on the current channel.
    model.prepareLivePlayback(next)
    return liveStreamUrl(model, next)
}

internal fun recallLiveChannelUrl(model: MainViewModel, slot: Int): String? =
    model.recallLiveChannel(slot)

/**
 * Previous live channel, wrapping from the first to the last.
 */
internal fun previousLiveStreamUrl(model: MainViewModel, currentUrl: String): String? {
    val streams = model.streams
    val idx = liveStreamIndexOf(model, currentUrl)
    if (idx == -1) return null
    // Example: with 5 streams and idx 0, idx-1 is negative, so the index becomes 4. Otherwise it
    // is idx-1.
    val prev = streams[if (idx - 1 < 0) streams.size - 1 else idx - 1]
    model.prepareLivePlayback(prev)
    return liveStreamUrl(model, prev)
}

/** The place in the listed group of the stream whose URL is [url]; -1 when none of them has it. */
internal fun liveStreamIndexOf(model: MainViewModel, url: String): Int =
    model.streams.indexOfFirst { liveStreamUrl(model, it) == url }

/**
 * Live stream URL for a position in the listed group, or null when the index is out of range.
 */
internal fun liveStreamUrlAt(model: MainViewModel, index: Int): String? {
    // getOrNull returns null for negative indices and for indices at or past the end, so no
    // exception escapes.
    val stream = model.streams.getOrNull(index) ?: return null
    model.prepareLivePlayback(stream)
    return liveStreamUrl(model, stream)
}

/**
 * Records the group's use before loading its streams.
 */
internal fun onLiveCategorySelected(model: MainViewModel, category: Category) {
    model.recordLiveCategoryUsage(category.categoryId)
    model.fetchStreams(category.categoryId)
}

/**
 * Toggles the current live channel's favourite flag and shows a short toast with the result.
 * epgIndex is not read.
 */
internal fun toggleFavoriteAndNotify(model: MainViewModel, context: Context, epgIndex: Int) {
    val nowFavorite = model.toggleCurrentLiveFavorite()
    // A null result from the view model shows no toast at all.
    if (nowFavorite != null) {
        Toast.makeText(
            context,
            if (nowFavorite) "Retirée des favoris" else "Ajoutée aux favoris",
            Toast.LENGTH_SHORT
        ).show()
    }
}

// Returns to an existing Live screen on the back stack, or opens a fresh one in place of the current screen.
internal fun goToLiveScreen(nav: NavHostController) {
    // With inclusive = false the Live entry stays and everything above it is removed. The call
    // returns false when Live is not on the stack.
    val poppedToExisting =
        nav.popBackStack(Screen.Live.route, inclusive = false, saveState = false)
    if (!poppedToExisting) {
        // Drops the current screen first, so the new Live entry takes its place rather than
        // sitting on top of it.
        nav.popBackStack()
        nav.navigate(Screen.Live.route) { launchSingleTop = true }
    }
}

/**
 * Left-hand rail for TV layouts. It works out which screen is selected from the destination
 * hierarchy, builds the playlist expiry label, moves focus to the selected item when asked, and
 * hands everything to TvSideNavigationContent inside a fixed 176 dp panel.
 */
@Composable
internal fun TvSideNavigation(
    currentDestination: NavDestination?,
    primaryScreens: List<Screen>,
    secondaryScreens: List<Screen>,
    onSelect: (Screen) -> Unit,
    requestInitialFocus: Boolean = false,
    homeNavigationFocusRequester: FocusRequester,
    pendingFocusTarget: FocusRequester? = null,
    expiresAtMillis: Long? = null,
    onExit: () -> Unit
) {
    // remember has no keys, so both the screen list and the requesters come from the first
    // composition. Lists passed later are not picked up.
    val allScreens = remember { primaryScreens + secondaryScreens }
    // One requester per screen, keyed by the screen itself, so the focus effect below can look up
    // any selected screen.
    val navigationFocusRequesters = remember { allScreens.associateWith { FocusRequester() } }

    // The screen whose route is part of the current destination's hierarchy, else the first primary one
    val selectedScreen = allScreens.firstOrNull { screen ->
        currentDestination?.hierarchy?.any { it.route == screen.route } == true
    } ?: primaryScreens.first()

    // Rebuilt only when the expiry changes. The date is formatted as dd/MM/yyyy in the device's
    // default time zone.
    val expirationLabel = remember(expiresAtMillis) {
        when {
            expiresAtMillis == null -> "Expiration non communiquée"
            // Expiry dates from 9999-12-31 on mean the playlist never expires
            expiresAtMillis >= 253402214400000L -> "Playlist : à vie"
            else -> "Expire : " + SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(Date(expiresAtMillis))
        }
    }
    // A null expiry never counts as expired. Otherwise the playlist is expired once the expiry is
    // before the current time.
    val expired = expiresAtMillis != null && expiresAtMillis < System.currentTimeMillis()

    // Restarts when the selection changes, so with requestInitialFocus set, focus follows the
    // selected screen.
    LaunchedEffect(requestInitialFocus, selectedScreen) {
        if (requestInitialFocus) {
            if (selectedScreen == Screen.Home) {
                homeNavigationFocusRequester.requestFocusSafely()
            } else {
                // selectedScreen comes from allScreens or is the first primary screen, which is
                // also in allScreens, so getValue finds a requester. primaryScreens must not be
                // empty, or first() throws on the line above.
                navigationFocusRequesters.getValue(selectedScreen).requestFocusSafely()
            }
        }
    }

    // Fixed width with a bordered dark surface. Content colour is onSurface unless a child
    // overrides it.
    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .width(176.dp)
            .border(1.dp, panelBorder),
        color = surfaceDark,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        TvSideNavigationContent(
            playlistStatusError = expired,
            playlistStatusText = expirationLabel,
            primaryScreens = primaryScreens,
            secondaryScreens = secondaryScreens,
            onQuit = onExit,
            contentFocusRequester = pendingFocusTarget,
            currentDestination = currentDestination,
            onOpenScreen = onSelect,
            tvNavFirstFocus = homeNavigationFocusRequester,
            tvNavFocusRequesters = navigationFocusRequesters
        )
    }
}

/**
 * One rail entry. It is highlighted when selected or focused, LEFT stays inside the rail, and
 * RIGHT can hand focus to the content.
 */
@Composable
internal fun TvNavigationItem(
    screen: Screen,
    selected: Boolean,
    onClick: () -> Unit,
    requester: FocusRequester,
    onMoveToContent: (() -> Unit)? = null
) {
    // track if focused to show focus styles
    var isFocused by remember { mutableStateOf(false) }
    // A focused but unselected item looks the same as the selected one. Only the border width and
    // colour show focus.
    val visuallyActive = selected || isFocused

    val baseModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 10.dp, vertical = 2.dp)
        .heightIn(min = 44.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(if (visuallyActive) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
        .then(
            // Add a focus ring for TV navigation
            Modifier.border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) MaterialTheme.colorScheme.primary else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
        )
        .focusRequester(requester)
        .onPreviewKeyEvent { keyEvent ->
            val native = keyEvent.nativeKeyEvent
            // Only the first ACTION_DOWN of a press is checked. Repeats while a key is held and
            // key releases pass through unconsumed.
            var consumed = false
            if (native.action == AndroidKeyEvent.ACTION_DOWN && native.repeatCount == 0) {
                when (native.keyCode) {
                    // Consuming LEFT keeps focus from leaving the rail toward the screen edge.
                    AndroidKeyEvent.KEYCODE_DPAD_LEFT -> { consumed = true }
                    // Without onMoveToContent, RIGHT is not consumed and the default focus search
                    // decides where focus goes.
                    AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (onMoveToContent != null) {
                            onMoveToContent()
                            consumed = true
                        }
                    }
                }
            }
            // Returning false lets the event reach the default key and focus handling.
            consumed
        }
        .onFocusChanged { isFocused = it.isFocused }
        .clickable(onClick = onClick)

    Box(
        modifier = baseModifier,
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = screen.icon,
                contentDescription = screen.label,
                tint = if (visuallyActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = screen.label,
                color = if (visuallyActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (visuallyActive) FontWeight.Bold else FontWeight.Medium,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Lets navigation item lists be declared with Screen values directly.
 */
typealias NavigationItem = Screen

/**
 * Root composable. It creates the view model from the given factory, keeps the licence and trial
 * state, derives the gate flags from them and hands everything to AppRoutes.
 */
@Composable
fun AppNavigation(viewModelFactory: ViewModelProvider.Factory) {
    val model: MainViewModel = viewModel(factory = viewModelFactory)
    val context = LocalContext.current
    // The cast throws unless this is composed inside MainActivity.
    val activity = context as MainActivity
    val navController = rememberNavController()
    val manager = remember { ActivationManager(context) }
    // Null until the route effect below first reads the manager, so isReady starts false and
    // splash stays up for that first frame.
    val licenseAccess = remember { mutableStateOf<LicenseAccess?>(null) }
    val trialAccess = remember { mutableStateOf(readTrialAccess(context)) }
    // Observing the back stack makes currentRoute change on every navigation, which drives the
    // re-check below.
    val navBackStackEntry = navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry.value?.destination?.route

    // Licence and trial are read again on every route change, so a revocation or an expiry closes
    // the gate.
    LaunchedEffect(currentRoute) {
        licenseAccess.onLicenseAccessChanged(manager.currentAccess())
        trialAccess.onTrialAccessChanged(readTrialAccess(context))
    }
    // Example: with a licence record present but inactive and an active trial, the state is ready,
    // not premium and not blocked. If the trial also lapses, isBlocked becomes true.
    val isReady = licenseAccess.readLicenseAccess() != null
    val isPremium = licenseAccess.readLicenseAccess()?.isActive == true
    val isBlocked = isReady && !isPremium && !trialAccess.readTrialAccess().isActive
    // An activated device whose administrator grants a managed connection runs the VPN service.
    // It also syncs the managed playlists once, without a PIN, to learn how many stay locked.
    LaunchedEffect(isPremium) {
        // Runs again whenever isPremium changes, so a newly activated licence triggers the sync
        // and the VPN check without a restart.
        if (isPremium) model.syncManagedPlaylists(manager)
        // The running check avoids a second start. Any exception while fetching the policy counts
        // as not authorised, and the fetch runs on the IO dispatcher.
        if (isPremium && !ManagedVpnService.running &&
            withContext(Dispatchers.IO) { runCatching { fetchVpnPolicy(context).authorized }.getOrDefault(false) }
        ) activity.startManagedVpn()
    }
    // The gate flags are recomputed on each recomposition, so AppRoutes always receives the
    // current values.
    AppRoutes(model, navController, isReady, isBlocked, isPremium, manager, licenseAccess)
}

/** The routes, the navigation chrome, the remote keys and BACK, laid out for the state of the gate. */
@Composable
internal fun AppRoutes(
    model: MainViewModel,
    navController: NavHostController,
    isReady: Boolean,
    isBlocked: Boolean,
    isPremium: Boolean,
    manager: ActivationManager,
    licenseAccess: MutableState<LicenseAccess?>,
) {
    // The same MainActivity cast as in AppNavigation. It is needed here for the remote keys and
    // the exit on BACK.
    val context = LocalContext.current
    val activity = context as MainActivity
    val navBackStackEntry = navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry.value?.destination?.route
    // Once the gate is read, splash waits for auto-login and then sends the user where that state
    // calls for: activation while the gate is shut, else the home once a session is signed in, the
    // playlists or the login.
    LaunchedEffect(currentRoute, isReady, isBlocked) {
        // Does nothing until the gate has been read. Changes to the route or the gate cancel a
        // pending wait and start it again.
        if (currentRoute == "splash" && isReady) {
            // Suspends until auto-login ends, so the choice below sees the session state it
            // produced.
            snapshotFlow { model.isAutoLoggingIn }.first { !it }
            val next = when {
                isBlocked -> "activation"
                // A non-empty host with no error is treated as a signed-in session.
                model.host.isNotEmpty() && model.error == null -> Screen.Home.route
                // first() suspends until the playlist flow emits once, then checks whether any
                // playlist is saved.
                model.playlists.first().isNotEmpty() -> Screen.Playlists.route
                else -> "login"
            }
            // Removing splash inclusively means BACK from the chosen route never returns to
            // splash.
            navController.navigate(next) { popUpTo("splash") { inclusive = true } }
        }
    }
    val homeFocus = remember { FocusRequester() }
    val homeContentFocus = remember { FocusRequester() }
    val liveFocus = remember { FocusRequester() }
    val filmsFocus = remember { FocusRequester() }
    val seriesFocus = remember { FocusRequester() }
    // Built once, so all root navigations share the same pop-to-Home, single-top and restore-state
    // rules.
    val commonNavOptions = remember { navOptions { ConfigureHomeNavOptions() } }
    // The bar flag and the live filter flag live here so they survive navigation between
    // destinations.
    val showBottomBar = remember { CreateBooleanState() }
    val liveFilterState = remember { CreateBooleanState() }
    // The last-press time for HandleBackPress. Remembering it keeps the two-second window across
    // recompositions.
    val lastBackPressTime = remember { mutableLongStateOf(0L) }
    val parentalState = model.parentalControlEnabled.collectAsState()
    // While parental control is on, the adult groups' items are kept out of the FAVORIS lists.
    LaunchedEffect(parentalState.value, model.categories, model.vodCategories, model.seriesCategories) {
        // Example: with parental control on and groups "Sport" (id 1) and "Adulte" (id 2), this
        // returns {2}. With it off, every set is empty, which clears the exclusions.
        fun adultIds(groups: List<Category>) =
            if (parentalState.value) groups.filter { isParentalCategory(it.categoryName) }.map { it.categoryId }.toSet() else emptySet()
        // Re-runs when the setting or any group list changes, so groups loaded later are still
        // filtered.
        model.updateParentalCategories(adultIds(model.categories), adultIds(model.vodCategories), adultIds(model.seriesCategories))
    }
    val rootScreens = listOf(Screen.Home, Screen.Live, Screen.Films, Screen.Series, Screen.Guide)
    val extraScreens = listOf(Screen.Playlists, Screen.Settings)
    // Root-section navigation used by the remote keys and the rail. It focuses the current
    // section's list instead of navigating again.
    val navigateToRootSection: (Screen) -> Unit = { screen ->
        NavigateToScreenWithFocus(
            currentRoute, model, liveFocus, filmsFocus, seriesFocus, emptySet(),
            navController, commonNavOptions, showBottomBar, screen
        )
    }
    // Routes of root or extra screens go through the shared options and focus handling. Any other
    // route is pushed as a plain navigation.
    val onRouteSelected: (String) -> Unit = { route ->
        (rootScreens + extraScreens).firstOrNull { it.route == route }?.let(navigateToRootSection)
            ?: navController.navigate(route)
    }

    // Restarted on route and gate changes, so the key handler always has the current route and is
    // removed while the gate is shut.
    DisposableEffect(currentRoute, isReady, isBlocked) {
        // Passing null instead of the activity leaves no handler set during splash, activation or
        // a blocked state.
        SetupRemoteKeys(if (isReady && !isBlocked) activity else null, navigateToRootSection, model, currentRoute, navController)
    }

    // The Scaffold brings the theme's background and content colour to every route.
    Scaffold { padding ->
        appNavigationContent(
            model, isReady, isBlocked, isPremium, rootScreens, extraScreens, onRouteSelected,
            homeFocus, currentRoute ?: "splash", homeContentFocus, liveFocus, filmsFocus, seriesFocus,
            activity, navBackStackEntry, liveFilterState, navController, parentalState, context,
            commonNavOptions, manager, licenseAccess, padding
        )
    }

    // Takes over the system BACK for the whole tree, so every route goes through pop-then-exit
    // handling unless a nested handler intercepts first.
    BackHandler {
        HandleBackPress(navController, activity, context, lastBackPressTime)
    }
}

/**
 * Navigation chrome drawn beside or over the NavHost. Without an active licence it shows the side
 * navigation, and with one it shows the bottom bar. Both are driven by onRouteSelected.
 */
@Composable
fun mainContent(
    homeItems: List<NavigationItem>,
    extraItems: List<NavigationItem>,
    onRouteSelected: (String) -> Unit,
    isPremium: Boolean,
    homeFocus: FocusRequester,
    currentRoute: String,
    homeContentFocus: FocusRequester,
    model: MainViewModel,
    liveFocus: FocusRequester,
    filmsFocus: FocusRequester,
    seriesFocus: FocusRequester,
    expiresAt: Long?,
    activity: MainActivity,
    backStackEntry: State<NavBackStackEntry?>,
    liveFilterState: MutableState<Boolean>,
) {
    // Open state of the side drawer, kept across recompositions and passed to AppSideNavigation.
    val drawerOpen = remember { CreateBooleanState() }
    // Adapts screen-based callbacks to the route-based onRouteSelected.
    val onNavigate = { screen: Screen -> onRouteSelected(screen.route) }
    // The overlay layout (isPremium) carries the bottom bar, the full-screen layout the side drawer.
    if (!isPremium) {
        AppSideNavigation(
            homeItems, extraItems, onNavigate, ZaldebexEdition.isStandardTv, homeFocus, currentRoute, homeContentFocus, model,
            liveFocus, filmsFocus, seriesFocus, expiresAt, activity, backStackEntry, drawerOpen
        )
    } else {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The bottom bar is hidden on player routes so playback keeps the full screen.
            BottomBarContent(!currentRoute.startsWith("player"), true, homeItems, onNavigate, backStackEntry)
        }
    }
}

/**
 * Graph builder called from inside NavHost's builder lambda with that lambda's receiver. It passes
 * everything on to buildAppNavGraph, with each plain value wrapped in a fresh state.
 */
fun navGraphContent(
    model: MainViewModel,
    controller: NavHostController,
    onRouteSelected: (String) -> Unit,
    homeContentFocus: FocusRequester,
    isReady: Boolean,
    parentalState: State<Boolean>,
    activePlaylistId: Int?,
    watchHistory: List<WatchHistoryItem>,
    showHomeBanner: Boolean,
    showContinueWatching: Boolean,
    showTopDocumentaries: Boolean,
    isBlocked: Boolean,
    homeFocus: FocusRequester,
    context: Context,
    liveFilterState: MutableState<Boolean>,
    liveFocus: FocusRequester,
    options: NavOptions,
    filmsFocus: FocusRequester,
    seriesFocus: FocusRequester,
    manager: ActivationManager,
    playlists: List<Playlist>,
    stateHolder: MutableState<LicenseAccess?>,
    dnsProvider: String,
    networkBuffer: String,
    liveStreamFormat: String,
    playerEngine: String,
    preferredSubtitleLang: String,
    builder: NavGraphBuilder,
) {
    // The graph is rebuilt whenever one of these values changes, so plain states of the current
    // values are enough here.
    buildAppNavGraph(
        model, controller, { screen -> onRouteSelected(screen.route) }, homeContentFocus, isReady,
        parentalState, mutableStateOf(activePlaylistId), mutableStateOf(watchHistory),
        mutableStateOf(showHomeBanner), mutableStateOf(showContinueWatching), mutableStateOf(showTopDocumentaries),
        isBlocked, homeFocus, context, liveFilterState, liveFocus, options, filmsFocus, seriesFocus, manager,
        mutableStateOf(playlists), stateHolder, mutableStateOf(dnsProvider), mutableStateOf(networkBuffer),
        mutableStateOf(liveStreamFormat), mutableStateOf(playerEngine), mutableStateOf(preferredSubtitleLang), builder
    )
}
