/*
 * Hosts the app's single activity and its Compose navigation layer. On an unsupported SDK,
 * MainActivity shows only a plain message. Otherwise it builds a MainViewModel factory from the
 * database, settings and update manager and hands it to AppNavigation inside the theme. Remote
 * keys pass first to an optional recall handler, then a long BACK press, then an optional per-key
 * hook, and only then to normal dispatch. buildAppNavGraph registers every route and delegates
 * each one to a destination composable. Each destination reads MainViewModel state, filters
 * categories by hidden rows and the parental flag, and turns clicks into view-model calls followed
 * by navigation. Playback goes through the "player?url=" route, and PlayerDestination uses that
 * URL to decide whether the stream is live.
 */
@file:JvmMultifileClass
@file:JvmName("MainActivityKt")

package app.zaldebex.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.FavoriteMedia
import app.zaldebex.player.data.local.HiddenCategory
import app.zaldebex.player.data.local.LIVE_RECENT_GROUP_DEFAULT
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.local.PlaylistDatabase
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.TvUpdateButton
import app.zaldebex.player.ui.channels.ChannelScreen
import app.zaldebex.player.ui.login.LoginScreen
import app.zaldebex.player.ui.main.DirectChannel
import app.zaldebex.player.ui.main.MainMenuScreen
import app.zaldebex.player.ui.playlist.PlaylistScreen
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.search.SearchScreen
import app.zaldebex.player.ui.series.SeriesDetailScreen
import app.zaldebex.player.ui.series.SeriesScreen
import app.zaldebex.player.ui.theme.ZaldeBexTheme
import app.zaldebex.player.ui.theme.surfaceDark
import app.zaldebex.player.ui.vod.VodDetailScreen
import app.zaldebex.player.ui.vod.VodScreen
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.LicenseAccess
import app.zaldebex.player.utils.UpdateManager
import app.zaldebex.player.utils.ManagedVpnService
import app.zaldebex.player.utils.ZaldebexEdition
import app.zaldebex.player.utils.ZaldebexRelease

/**
 * The single activity. It keeps the key-routing state that screens install through its setters,
 * and it owns the VPN consent round-trip started by startManagedVpn.
 */
class MainActivity : ComponentActivity() {
    /**
     * A screen installs this through setLiveRecallHandler. While it is non-null, dispatchKeyEvent
     * sends recall keys and a long BACK press to it and keeps them from the normal chain.
     */
    private var liveRecallHandler: (() -> Unit)? = null
    /**
     * Set from the moment a held BACK fires the recall until that press is released. The rest of
     * the press, including its ACTION_UP, is swallowed, so the same press does not also navigate
     * back.
     */
    private var recallBackConsumed = false
    /**
     * An extra key treated as recall, in addition to LAST_CHANNEL and MEDIA_PREVIOUS. onCreate
     * reloads it from the "remote_controls" preferences, and it defaults to LAST_CHANNEL.
     */
    private var learnedRecallKeyCode: Int = KeyEvent.KEYCODE_LAST_CHANNEL

    /** Définit le gestionnaire du rappel récent et réinitialise l'état de la touche BACK. */
    fun setLiveRecallHandler(handler: (() -> Unit)?) {
        liveRecallHandler = handler
        // Without this reset, a flag left by a BACK press that was still held when the handler
        // changed would swallow the next BACK events sent to the new handler.
        recallBackConsumed = false
    }

    /** Mémorise le code de touche appris pour le rappel. */
    fun associateRecallKey(keyCode: Int) {
        // The new code takes effect in dispatchKeyEvent at once. The preference write below is
        // asynchronous through apply(), and it lets onCreate restore the key on the next launch.
        learnedRecallKeyCode = keyCode
        getSharedPreferences("remote_controls", MODE_PRIVATE)
            .edit().putInt("recall_key_code", keyCode).apply()
    }

    /**
     * Builds either a blocking message or the Compose tree. The factory created here closes over
     * the database, settings and update manager made in this same call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On an unsupported SDK, a plain TextView replaces Compose entirely. onCreate then returns
        // before the preferences, database or view model are touched.
        if (!ZaldebexEdition.supportsSdk(android.os.Build.VERSION.SDK_INT)) {
            val blockedScreen = android.widget.TextView(this).apply {
                text = ZaldebexEdition.unsupportedSystemMessage
                gravity = android.view.Gravity.CENTER
                textSize = 22f
                setTextColor(android.graphics.Color.WHITE)
                setBackgroundColor(android.graphics.Color.rgb(6, 18, 36))
            }
            setContentView(blockedScreen)
            return
        }
        // Restores the key saved by associateRecallKey, or LAST_CHANNEL when none was saved.
        learnedRecallKeyCode = getSharedPreferences("remote_controls", MODE_PRIVATE)
            .getInt("recall_key_code", KeyEvent.KEYCODE_LAST_CHANNEL)
        // 1. Initialisation de la base de données
        val database = PlaylistDatabase.getDatabase(this)

        // 2. Préparation des outils pour le ViewModel
        val settings = AppSettings(this)
        val updateManager = UpdateManager(this)
        // The factory ignores modelClass and always builds a MainViewModel, so it can only serve
        // requests for that class. The unchecked cast is what lets the result satisfy the generic
        // return type.
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The view model receives applicationContext rather than the activity, so it keeps
                // no reference to this activity.
                return MainViewModel(
                    dao = database.playlistDao(),
                    settings = settings,
                    updateManager = updateManager,
                    context = applicationContext
                ) as T
            }
        }

        // 3. Lancement de l'interface
        setContent {
            ZaldeBexTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    AppNavigation(
                        viewModelFactory = factory
                    )
                }
            }
        }
    }

    /** Starts the managed connection, asking for the user's VPN consent first when it is missing. */
    fun startManagedVpn() {
        // prepare returns a consent Intent when the user has not yet approved this app as a VPN,
        // and null once approved. Only in the null case is the service started directly.
        val consent = VpnService.prepare(this)
        // The request code goes with the consent screen, so onActivityResult can recognise its
        // answer.
        if (consent != null) startActivityForResult(consent, VPN_CONSENT_REQUEST)
        else startService(Intent(this, ManagedVpnService::class.java))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The service starts only when the result belongs to VPN_CONSENT_REQUEST and was accepted.
        // A refusal, or any other request code, leaves the service stopped.
        if (requestCode == VPN_CONSENT_REQUEST && resultCode == RESULT_OK) startService(Intent(this, ManagedVpnService::class.java))
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // ESCAPE, as sent by keyboards, acts as BACK on release. Returning true keeps the default
        // key-up handling from also reacting to it.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            onBackPressedDispatcher.onBackPressed()
            return true // L'événement est consommé
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * An optional hook installed by a screen. It sees only fresh ACTION_DOWN presses, and it
     * consumes a key by returning true.
     */
    private var formulerRemoteKeyHandler: ((Int) -> Boolean)? = null

    /**
     * Only one hook is held: a new one replaces the previous one, and null removes it.
     */
    fun setFormulerRemoteKeyHandler(handler: ((Int) -> Boolean)?) {
        formulerRemoteKeyHandler = handler
    }

    /**
     * The checks run in a fixed order. Recall keys come first, then a held BACK, and both apply
     * only while a recall handler is set. The remote-key hook comes next, and normal dispatch
     * comes last.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (liveRecallHandler != null) {
            // The learned key, LAST_CHANNEL and MEDIA_PREVIOUS all count as recall. A learned key
            // therefore adds to the two fixed ones and never replaces them.
            if (event.keyCode == learnedRecallKeyCode ||
                event.keyCode == KeyEvent.KEYCODE_LAST_CHANNEL ||
                event.keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
            ) {
                // Only the first ACTION_DOWN calls the handler. Auto-repeats and the ACTION_UP
                // still return true, so no other part of the app reacts to the recall key.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    liveRecallHandler?.invoke()
                }
                return true
            }
            // Une pression longue de BACK déclenche aussi le rappel.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                // A fresh BACK press clears the flag, so each press is judged on its own.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    recallBackConsumed = false
                }
                // The handler fires once, on the first BACK event of the press that is at least
                // 500 ms after downTime. For example, with downTime 1000, a repeat at eventTime
                // 1520 gives 520, so the recall fires. A release at 1300 gives 300, so it falls
                // through to normal BACK.
                if (!recallBackConsumed && event.eventTime - event.downTime >= 500) {
                    liveRecallHandler?.invoke()
                    recallBackConsumed = true
                }
                // Until the release arrives, every event of this press is swallowed. The ACTION_UP
                // clears the flag and is swallowed too, so no back navigation follows the recall.
                if (recallBackConsumed) {
                    if (event.action == KeyEvent.ACTION_UP) recallBackConsumed = false
                    return true
                }
            }
        }
        // The hook gets one call per physical press. Repeats and releases skip it and go straight
        // to normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            formulerRemoteKeyHandler?.let {
                if (it(event.keyCode)) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private companion object {
        /**
         * The request code that onActivityResult matches to recognise the VPN consent result.
         */
        const val VPN_CONSENT_REQUEST = 7302
    }
}

// ════════════════════════════════════════════════════════════════════
// ─── Dialogue de mise à jour : texte, progression et erreur ──────
@Composable
internal fun UpdateDialogText(
    release: ZaldebexRelease,
    updateProgress: State<Int?>,
    updateError: State<String?>,
) {
    // A non-null progress switches the text from the offer to the download view. The bar receives
    // progress / 100, so a progress of 45 fills 0.45 of the width, with "45%" right-aligned below.
    // The error line does not depend on progress, so it can appear under either view.
    Column {
        Text(
            if (updateProgress.value != null) "Téléchargement en cours..."
            else "Une nouvelle version ZALDEBEX (" + release.versionName + ") est disponible. Voulez-vous la télécharger ?"
        )
        if (updateProgress.value != null) {
            Spacer(modifier = Modifier.height(16.dp))
            LinearProgressIndicator(
                progress = updateProgress.value!! / 100f,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "${updateProgress.value}%",
                modifier = Modifier.align(Alignment.End),
            )
        }
        if (updateError.value != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(updateError.value!!, color = MaterialTheme.colorScheme.error)
        }
    }
}

// ─── Bouton principal : lance (ou relance) le téléchargement ─────
// Masqué pendant le téléchargement ; reçoit le focus à l'ouverture du dialogue.
@Composable
internal fun UpdateDialogConfirmButton(
    release: ZaldebexRelease,
    model: MainViewModel,
    confirmFocusRequester: FocusRequester,
    updateProgress: State<Int?>,
    updateError: State<String?>,
) {
    // While a download runs, progress is non-null and the button is not composed at all.
    // LaunchedEffect keyed on release requests focus each time the button enters composition or a
    // different release is offered. If progress goes back to null, the button re-enters
    // composition and takes focus again.
    if (updateProgress.value == null) {
        LaunchedEffect(release) {
            confirmFocusRequester.requestFocus()
        }
        // The previous error is cleared before the download starts, so the new attempt begins with
        // an empty error line.
        val onClick = {
            model.clearUpdateError()
            model.downloadUpdate(release)
        }
        // The label reads "Réessayer" while an error is shown and "Télécharger" otherwise. This
        // button passes true as its second argument, where the dismiss button passes false.
        TvUpdateButton(
            if (updateError.value != null) "Réessayer" else "Télécharger",
            true,
            Modifier.focusRequester(confirmFocusRequester),
            onClick,
        )
    }
}

// Contenu texte d'un bouton Material pour la confirmation (non utilisé sur TV).
@Composable
private fun RowScope.UpdateDialogConfirmButtonContent(updateError: State<String?>) {
    Text(if (updateError.value != null) "Réessayer" else "Télécharger")
}

// ─── Bouton secondaire : reporter la mise à jour ─────────────────
@Composable
internal fun UpdateDialogDismissButton(
    model: MainViewModel,
    updateProgress: State<Int?>,
) {
    // The dismiss button is hidden during a download. Clicking it clears both the offered release
    // and any error, so a later offer does not show the old error text.
    if (updateProgress.value == null) {
        TvUpdateButton("Plus tard", false) {
            model.setUpdateAvailable(null)
            model.clearUpdateError()
        }
    }
}

// ════════════════════════════════════════════════════════════════════
// ─── Chrome TV : branchement du drawer latéral ───────────────────
@Composable
internal fun AppSideNavigation(
    topDestinations: List<Screen>,
    bottomDestinations: List<Screen>,
    onNavigate: (Screen) -> Unit,
    isTv: Boolean,
    drawerFocusRequester: FocusRequester,
    currentRoute: String?,
    homeFocusRequester: FocusRequester,
    model: MainViewModel,
    liveFocusRequester: FocusRequester,
    filmsFocusRequester: FocusRequester,
    seriesFocusRequester: FocusRequester,
    expiresAtMillis: Long?,
    activity: MainActivity?,
    currentBackStackEntry: State<NavBackStackEntry?>,
    drawerOpen: MutableState<Boolean>,
) {
    // drawerExpanded is true only on TV and while drawerOpen is set. In every other case the side
    // navigation receives false.
    val currentDestination = currentBackStackEntry.value?.destination
    val drawerExpanded = isTv && drawerOpen.value
    // Cible du focus dans le contenu : uniquement si l'écran courant a de quoi le recevoir
    val pendingContentFocusRequester = when {
        // Home always gets a content focus target. Live, Films and Series get theirs only once
        // their category list is non-empty. Any other route, or an empty list, passes null, so the
        // drawer has no content target to move to.
        currentRoute == Screen.Home.route -> homeFocusRequester
        currentRoute == Screen.Live.route && model.categories.isNotEmpty() -> liveFocusRequester
        currentRoute == Screen.Films.route && model.vodCategories.isNotEmpty() -> filmsFocusRequester
        currentRoute == Screen.Series.route && model.seriesCategories.isNotEmpty() -> seriesFocusRequester
        else -> null
    }
    TvSideNavigation(
        currentDestination,
        topDestinations,
        bottomDestinations,
        onNavigate,
        drawerExpanded,
        drawerFocusRequester,
        pendingContentFocusRequester,
        expiresAtMillis,
    ) {
        // The trailing lambda is the quit action. It finishes the activity and removes its task,
        // and it does nothing when activity is null.
        activity?.finishAndRemoveTask()
    }
}

// Builds the navigation graph for the app's routes, from the splash screen to the player.
fun buildAppNavGraph(
	model: MainViewModel,
	controller: NavHostController,
	onNavigate: (Screen) -> Unit,
	mainMenuFocusRequester: FocusRequester,
	isReady: Boolean,
	parentalState: State<Boolean>,
	activePlaylistId: State<Int?>,
	watchHistory: State<List<WatchHistoryItem>>,
	showHomeBanner: State<Boolean>,
	showContinueWatching: State<Boolean>,
	showTopDocumentaries: State<Boolean>,
	isBlocked: Boolean,
	homeNavigationFocusRequester: FocusRequester,
	context: Context,
	liveFilterState: MutableState<Boolean>,
	liveFocusRequester: FocusRequester,
	navOptions: NavOptions,
	filmsFocusRequester: FocusRequester,
	seriesFocusRequester: FocusRequester,
	activationManager: ActivationManager,
	playlists: State<List<Playlist>>,
	currentUser: MutableState<LicenseAccess?>,
	dnsProvider: State<String>,
	networkBuffer: State<String>,
	liveStreamFormat: State<String>,
	playerEngine: State<String>,
	preferredSubtitleLang: State<String>,
	builder: NavGraphBuilder
    ): Unit {
        // Each route only adapts its parameters to a destination composable. The State objects are
        // passed through without being read here, so each destination reads them during its own
        // composition and recomposes on its own.
        builder.composable("splash") {
            StartupScreen()
        }
        builder.composable("login") {
            // Login events forwarded to ViewModel

            LoginScreen(
                { name: String, host: String, user: String, pass: String ->
                    model.login(name, host, user, pass) { success ->
                        if (success) {
                            // On success, the main menu is pushed and the login entry is popped,
                            // so BACK from the menu does not return to the login form. On failure,
                            // nothing navigates.
                            controller.navigate("main_menu") {
                                popUpTo("login") { inclusive = true }
                            }
                        }
                    }
                },
                {
                    // The second callback opens the playlist manager on top of login, and login
                    // stays in the back stack below it.
                    controller.navigate("playlists")
                }
            )
        }
        builder.composable("main_menu") {
            MainMenuDestination(model, onNavigate, controller, mainMenuFocusRequester, isReady, parentalState, activePlaylistId, watchHistory, showHomeBanner, showContinueWatching, showTopDocumentaries, isBlocked, homeNavigationFocusRequester, this, it)
        }
        builder.composable("search") {
            SearchDestination(model, controller, it)
        }
        builder.composable("categories") {
            // The same liveFilterState object is handed to the live, films and series routes, so a
            // value set on one of these screens is seen by the others.
            LiveChannelsScreen(model, context, controller, liveFocusRequester, liveFilterState, navOptions, parentalState)
        }
        builder.composable("films") {
            vodRoute(model, liveFilterState, filmsFocusRequester, controller, parentalState, this, it)
        }
        builder.composable("vod_list") {
            vodCatalogRoute(model, controller, this, it)
        }
        builder.composable("movie_detail") {
            vodDetailRoute(model, controller, this, it)
        }
        // The three series routes are added by extension functions that call composable
        // themselves, instead of being declared inline here.
        builder.seriesListContent(model, liveFilterState, seriesFocusRequester, controller, parentalState)
        builder.seriesBrowseContent(model, controller)
        builder.seriesDetailContent(model, controller, watchHistory)
        builder.composable("channels") {
            ChannelsDestination(model, controller, this, it)
        }
        builder.composable("playlists") {
            PlaylistsDestination(model, context, controller, activationManager, playlists, this, it)
        }
        builder.composable("activation") {
            activationRoute(activationManager, controller, currentUser, it)
        }
        builder.composable("settings") {
            settingsRoute(model, controller, dnsProvider, networkBuffer, liveStreamFormat, playerEngine, preferredSubtitleLang, it)
        }
        builder.composable("list_management") {
            listManagementDestination(model, this, it)
        }
        builder.composable("epg") {
            catchupDestination(model, controller, this, it)
        }
        builder.composable(
            route = "player?url={url}",
            arguments = listOf(navArgument("url") { type = NavType.StringType })
        ) { it ->
            // The overlay shows the playing channel's current programme and its picture.
            val liveNow = remember { derivedStateOf { model.playingLiveStreamId?.let { id -> model.currentEpgMap[id] } } }
            // The three derived states are remembered for the lifetime of this entry.
            // derivedStateOf notifies readers only when its result changes, so PlayerDestination
            // recomposes when the playing stream's current EPG entry or the playback image
            // changes. A missing title, description or image becomes an empty string.
            PlayerDestination(model, context, controller, watchHistory, parentalState, remember { derivedStateOf { liveNow.value?.title.orEmpty() } }, remember { derivedStateOf { liveNow.value?.description.orEmpty() } }, remember { derivedStateOf { model.playbackImageUrl.orEmpty() } }, it)
        }

}

/*
 * Main menu route: collects view-model flows into state, derives the filtered category list
 * and the recency and usage maps, and builds the callbacks passed to the main menu.
 */
@Composable
fun MainMenuDestination(model: MainViewModel, onNavigate: (Screen) -> Unit, navController: NavHostController, mainMenuFocusRequester: FocusRequester, isReady: Boolean, parentalState: State<Boolean>, activePlaylistIdState: State<Int?>, watchHistoryState: State<List<WatchHistoryItem>>, showHomeBannerState: State<Boolean>, showContinueWatchingState: State<Boolean>, showTopDocumentariesState: State<Boolean>, isBlocked: Boolean, homeNavigationFocusRequester: FocusRequester, composableScope: AnimatedContentScope, it: NavBackStackEntry) {
    // Each collectAsState subscription lasts as long as this route stays composed. The values are
    // read below through the one-line readers at the end of the file.
    val favoritesState = model.favorites.collectAsState()
    val liveUsageCountsState = model.liveCategoryUsage.collectAsState()
    val liveRecencyState = model.liveCategoryRecency.collectAsState()
    val showRecentMoviesState = model.showRecentMovies.collectAsState()
    val hiddenCategories = readHiddenCategoriesAll(model.hiddenCategories.collectAsState())
    val parentalLocked = readEnabled(parentalState)
    // The list is recomputed only when the category list, the hidden rows or the parental flag
    // change. A category is dropped when its id is hidden, or when the lock is on and
    // isParentalCategory matches its name.
    val categories = remember(model.categories, hiddenCategories, parentalLocked) {
        model.categories.filter { category ->
            val isHidden = hiddenCategories.any { it.categoryId == category.categoryId }
            val isParentalHidden = parentalLocked && isParentalCategory(category.categoryName)
            !isHidden && !isParentalHidden
        }
    }
    val recencyMap = readValue(liveRecencyState)
    val activePlaylistId = readCount(activePlaylistIdState)
    // Keys have the form "<activePlaylistId>:<id>"; keep this playlist's entries without the prefix.
    val categoryRecency = remember(recencyMap, activePlaylistId) {
        // Example: with playlist 3, "3:12" becomes "12". "30:12" is dropped, because it does not
        // start with "3:". When activePlaylistId is null, the prefix is the literal "null:".
        val prefix = "$activePlaylistId:"
        recencyMap.filterKeys { it.startsWith(prefix) }.mapKeys { it.key.removePrefix(prefix) }
    }
    val usageState = model.channelUsage.collectAsState()
    val usageMapRaw = readChannelCounts(usageState)
    // Restarts, cancelling any running pass, whenever the usage map, the filtered categories or
    // the playlist change. It gets the State rather than the snapshot, so it reads the current usage
    // value.
    LaunchedEffect(usageMapRaw, categories, activePlaylistId) {
        loadHomeTopChannels(model, usageState, categories)
    }
    // Keeps only this playlist's keys whose suffix parses as an Int. With playlist 2, "2:7" → 5 gives 7
    // → 5, while "2:abc" and "3:7" are dropped. If "2:07" and "2:7" both appear, they collapse to
    // 7 and toMap keeps the later entry.
    val liveUsageIndexed = remember(usageMapRaw, activePlaylistId) {
        val prefix = "$activePlaylistId:"
        usageMapRaw
            .mapNotNull { (key, value) ->
                if (!key.startsWith(prefix)) return@mapNotNull null
                val streamId = key.removePrefix(prefix).toIntOrNull() ?: return@mapNotNull null
                streamId to value
            }
            .toMap()
    }
    // Favourites in a parental live category are removed whether the lock is on or not.
    // isParentalLiveCategory judges by category id, not by name as the category filter above does.
    val favorites = readFavoriteChannels(favoritesState).filter {
        !model.isParentalLiveCategory(it.categoryId)
    }
    val topChannels = model.topChannels
    val historyItems = readValue(watchHistoryState)
    val topDocumentaries = model.topDocumentaries
    val latestFhdMovies = model.latestFhdMovies
    val showHomeBanner = readFlag1(showHomeBannerState)
    val showContinueWatching = readFlag2(showContinueWatchingState)
    val showTopDocumentaries = readFlag3(showTopDocumentariesState)
    val liveUsageCounts = readValue(liveUsageCountsState)
    val showRecentMovies = readFlag4(showRecentMoviesState)
    val topDocumentariesDirect = emptyList<DirectChannel>()
    val loading = model.isLoading
    // The callbacks capture isReady, isBlocked and the focus requesters as they were at this
    // composition.
    MainMenuScreen(categories = categories, favorites = favorites, history = historyItems, topDocumentaries = topDocumentaries, latestFhdMovies = latestFhdMovies, topChannels = topChannels, channelUsageCounts = liveUsageIndexed, showHeroArt = showHomeBanner, hasWatchHistory = showContinueWatching, showTopDocumentaries = showTopDocumentaries, liveUsageCounts = liveUsageCounts, liveRecencyByCategoryId = categoryRecency, showRecentMovies = showRecentMovies, directChannels = topDocumentariesDirect, onCategoryClick = { query -> onLiveCategorySelected(model, onNavigate, query) }, onSettingsClick = { navigateToSettings(navController) }, onActivationClick = { navigateToActivation(navController) }, onPlaylistsClick = { navigateToPlaylists(navController) }, onSearchClick = { navigateToSearch(navController) }, onRefreshClick = { refreshContentAction(model) }, isLoading = loading, onHomeClick = { navigateHomeTab(onNavigate) }, onLiveClick = { navigateLiveTab(onNavigate) }, onFilmsClick = { navigateFilmsTab(onNavigate) }, onSeriesClick = { navigateSeriesTab(onNavigate) }, onGuideClick = { navigateGuideTab(onNavigate) }, onDirectChannelClick = { category ->
        playDirectChannel(model, navController, category)
    }, onChannelClick = { category ->
        playLiveStream(model, navController, category)
    }, onMovieClick = { category ->
        openMovieDetail(model, navController, category)
    }, onFavoriteClick = { category ->
        playFavoriteChannel(model, navController, category)
    }, onHistoryItemClick = { category ->
        playWatchHistoryItem(model, navController, category)
    }, initialCategoryFocusRequester = mainMenuFocusRequester, onLiveCategoryFocus = {
        requestFocusWhenActivated(isReady, isBlocked, homeNavigationFocusRequester)
    })
}

/**
 * Usage is recorded first, then the category's streams are requested, then the Live tab is opened.
 * The id is the category id handed over by the menu.
 */
fun onLiveCategorySelected(
    model: MainViewModel,
    onNavigate: (Screen) -> Unit,
    id: String,
) {
    model.recordLiveCategoryUsage(id)
    model.fetchStreams(id)
    onNavigate(Screen.Live)
}

// --- MODAL NAVIGATION ACTIONS ---

fun navigateToSettings(nav: NavHostController) = nav.navigate("settings")

/**
 * The modal actions push their route on top of the menu with default options, so BACK returns to
 * the menu.
 */
fun navigateToActivation(nav: NavHostController) = nav.navigate("activation")

fun navigateToPlaylists(nav: NavHostController) = nav.navigate("playlists")

fun navigateToSearch(nav: NavHostController) = nav.navigate("search")

/**
 * No navigation happens here. The menu stays in place and sees model.isLoading on its next
 * recomposition.
 */
fun refreshContentAction(model: MainViewModel) = model.refreshContent()

// --- TAB NAVIGATION ACTIONS ---

fun navigateHomeTab(onNavigate: (Screen) -> Unit) = onNavigate(Screen.Home)

/**
 * The tab actions pass a Screen to onNavigate and leave the route and its options to whoever
 * supplied that callback.
 */
fun navigateLiveTab(onNavigate: (Screen) -> Unit) = onNavigate(Screen.Live)

fun navigateFilmsTab(onNavigate: (Screen) -> Unit) = onNavigate(Screen.Films)

fun navigateSeriesTab(onNavigate: (Screen) -> Unit) = onNavigate(Screen.Series)

fun navigateGuideTab(onNavigate: (Screen) -> Unit) = onNavigate(Screen.Guide)

// --- PLAYBACK ACTIONS ---

fun playDirectChannel(
    model: MainViewModel,
    nav: NavHostController,
    channel: DirectChannel,
) {
    // Title and image are stored before navigating. PlayerDestination snapshots them when it first
    // composes for a URL, so they must already be set. The URL is encoded because it becomes a
    // route argument.
    model.preparePlayback(channel.title, channel.imageUrl)
    nav.navigate("player?url=${Uri.encode(channel.streamUrl)}")
}

fun playLiveStream(
    model: MainViewModel,
    nav: NavHostController,
    stream: LiveStream,
) {
    // The live stream is prepared in the model before its URL is built and encoded into the player
    // route.
    model.prepareLivePlayback(stream)
    val url = liveStreamUrl(model, stream)
    nav.navigate("player?url=${Uri.encode(url)}")
}

fun openMovieDetail(
    model: MainViewModel,
    nav: NavHostController,
    movie: Movie,
) {
    // The detail fetch starts before navigation. vodDetailRoute reads movieInfo and selectedMovie
    // from the model as they fill in.
    model.fetchMovieDetail(movie)
    nav.navigate("movie_detail")
}

fun playFavoriteChannel(
    model: MainViewModel,
    nav: NavHostController,
    fav: FavoriteChannel,
) {
    // A favourite carries only its id, name and icon. The id-based prepareLivePlayback and
    // liveUrlFor therefore build the playback without a LiveStream object.
    model.prepareLivePlayback(fav.streamId, fav.name, fav.icon)
    val url = model.liveUrlFor(fav.streamId)
    nav.navigate("player?url=${Uri.encode(url)}")
}

fun playWatchHistoryItem(
    model: MainViewModel,
    nav: NavHostController,
    item: WatchHistoryItem,
) {
    // The saved position is handed to the model. PlayerDestination also falls back to the history
    // entry whose url matches when the model holds no positive start position.
    model.preparePlayback(item.title, item.imageUrl, item.positionMs)
    nav.navigate("player?url=${Uri.encode(item.url)}")
}

// --- FOCUS ACTIONS ---

fun requestFocusWhenActivated(
    isReady: Boolean,
    isBlocked: Boolean,
    focusRequester: FocusRequester,
) {
    // Focus is requested only once the gate has been read and is open.
    if (isReady && !isBlocked) {
        focusRequester.requestFocusSafely()
    }
}

// --- COMPOSABLE DESTINATIONS ---

@Composable
fun AnimatedContentScope.SearchDestination(
    model: MainViewModel,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The query and the three result lists are read straight from view-model state. Typing through
    // onQueryChange therefore recomposes this route with new results, and isIndexing reflects the
    // model's indexing flag.
    val query = model.searchQuery
    val onQueryChange = { q: String -> model.onSearchQueryChange(q) }
    val channelResults = model.searchResultsChannels
    val movieResults = model.searchResultsMovies
    val seriesResults = model.searchResultsSeries
    val isIndexing = model.isSearchIndexing
    // Channel results play at once. Movie and series results load their details first and then
    // open the matching detail route, as on the other screens.
    val onPlayChannel = { stream: LiveStream ->
        model.prepareLivePlayback(stream)
        val url = liveStreamUrl(model, stream)
        nav.navigate("player?url=${Uri.encode(url)}")
    }
    val onPlayMovie = { movie: Movie ->
        model.fetchMovieDetail(movie)
        nav.navigate("movie_detail")
    }
    val onPlaySeries = { series: Series ->
        model.fetchSeriesDetail(series)
        nav.navigate("series_detail")
    }
    SearchScreen(
        query,
        onQueryChange,
        channelResults,
        movieResults,
        seriesResults,
        isIndexing,
        onPlayChannel,
        onPlayMovie,
        onPlaySeries,
    )
}

// Builds the live channel screen: its categories, favourites, recents, and the callbacks it passes on.
@Composable
internal fun AnimatedContentScope.LiveChannelsScreen(
    viewModel: MainViewModel,
    context: Context,
    navController: NavHostController,
    filterCategoryFocusRequester: FocusRequester,
    autoFocusFilterCategoryAfterZapPreview: MutableState<Boolean>,
    bottomNavigationOptions: NavOptions,
    parentalControlFilterState: State<Boolean>,
) {
    // Reading through a delegate makes this whole route recompose when the parental flag flips.
    val parentalControlFilterVisible by parentalControlFilterState
    val liveCatalogCount = viewModel.catalogCounts["live"]
    // The effect reruns whenever the live entry in catalogCounts changes, including from null to a
    // value. Each run asks the model to resync the live catalogue.
    LaunchedEffect(liveCatalogCount) { viewModel.syncCatalogIfChanged("live") }
    val hiddenCategoryRows by viewModel.hiddenCategories.collectAsState()
    val favoriteChannelRows by viewModel.favorites.collectAsState()
    // One AppSettings instance, built on the application context, is kept for as long as the
    // context stays the same.
    val appSettings = remember(context) {
        AppSettings(context.applicationContext)
    }
    // Until the settings flow emits, LIVE_RECENT_GROUP_DEFAULT decides whether the recent group
    // shows.
    val liveRecentGroupEnabled by appSettings.liveRecentGroupEnabled.collectAsState(
        initial = LIVE_RECENT_GROUP_DEFAULT,
    )
    val categories = remember(
        viewModel.categories,
        hiddenCategoryRows,
        favoriteChannelRows,
        parentalControlFilterVisible,
        liveRecentGroupEnabled,
    ) {
        // Pseudo-categories for favourites and recents come first, then the visible provider categories.
        mutableListOf<Category>().apply {
            // Example: provider categories A, B and C, with B hidden, C matching
            // isParentalCategory and the filter on. With one favourite and the recent group
            // enabled, the result is -1, -2, A.
            val visibleCategories = viewModel.categories.filterNot { category ->
                hiddenCategoryRows.any { it.categoryId == category.categoryId } ||
                    (parentalControlFilterVisible && isParentalCategory(category.categoryName))
            }
            // The ids "-1" and "-2" are markers, not provider ids. The favourites entry is added
            // only when at least one favourite exists.
            if (favoriteChannelRows.isNotEmpty()) {
                add(Category("-1", "⭐ FAVORIS", 0))
            }
            if (liveRecentGroupEnabled) {
                // The recents entry depends only on the setting, so it can appear before any
                // channel has been watched.
                add(Category("-2", "🕒 RÉCENTS", 0))
            }
            addAll(visibleCategories)
        }
    }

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
                // Usage is recorded before the fetch, in the same order as onLiveCategorySelected,
                // but here the screen stays where it is.
                viewModel.fetchStreams(category.categoryId)
            }
        },
        onChannelPlayed = remember(viewModel, navController) {
            { stream: LiveStream ->
                viewModel.prepareLivePlayback(stream)
                navController.navigate("player?url=${Uri.encode(liveStreamUrl(viewModel, stream))}")
            }
        },
        onChannelSelected = remember(viewModel) {
            { stream: LiveStream ->
                viewModel.setSelectedChannelIcon(stream.streamIcon)
                viewModel.setSelectedChannelName(stream.name)
                // Highlighting a channel does not play it. It refreshes the icon, the name and the
                // EPG for that channel without navigating.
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
                // The catch-up guide is opened in the model first, so the epg route finds it
                // ready.
                viewModel.openCatchupGuide()
                navController.navigate("epg")
            }
        },
        onSelectArchiveChannel = remember(viewModel, navController) {
            { stream: LiveStream ->
                if ((stream.tvArchive ?: 0) > 0) {
                    // A null tvArchive counts as 0, so channels without an archive are ignored and
                    // nothing navigates.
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
                // popBackStack returns false when no entry lies below this one. Only then is Home
                // opened with the bottom-bar options, so BACK still leads home when Live was the
                // first screen.
                if (!navController.popBackStack()) {
                    navController.navigate(Screen.Home.route, bottomNavigationOptions)
                }
            }
        },
    )
}

/**
 * The Films tab. It reloads the catalogue count when that count changes, filters the VOD
 * categories, and always puts the favourite and recent pseudo-categories in front, even with no
 * favourites.
 */
@Composable
fun vodRoute(
    vm: MainViewModel, parentalState: MutableState<Boolean>, sidebarFocusRequester: FocusRequester,
    navController: NavHostController, parentalFilterState: State<Boolean>,
    animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry
) {
    val vodCount = vm.catalogCounts["vod"]
    // Keyed on the cached vod count, so loadVodCatalogCount runs when the route enters composition
    // and again each time the count changes.
    LaunchedEffect(vodCount) {
        loadVodCatalogCount(vm)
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
        // Example: provider categories X and Y, with Y hidden, give -1, -2, X. If every category
        // is filtered out, the two pseudo-categories still show.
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

/**
 * A plain list of whatever vm.vodStreams holds from the last fetch. It has no categories, and its
 * fetch callback does nothing.
 */
@Composable
fun vodCatalogRoute(vm: MainViewModel, navController: NavHostController, animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    VodScreen(
        vodStreams = vm.vodStreams, vodCategories = emptyList(), onFetchStreams = {},
        onMovieClick = { vm.fetchMovieDetail(it); navController.navigate("movie_detail") }
    )
}

/**
 * isFav compares each favourite's contentId with the selected movie's streamId, and it is false
 * while no movie is selected.
 */
@Composable
fun vodDetailRoute(vm: MainViewModel, navController: NavHostController, animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val favMovies = vm.favoriteMovies.collectAsState()
    val info = vm.movieInfo
    val movie = vm.selectedMovie
    val isFav = movie != null && favMovies.value.any { it.contentId == movie.streamId }

    VodDetailScreen(
        movieInfo = info, 
        isFavorite = isFav, 
        onToggleFavorite = { vm.selectedMovie?.let { vm.toggleFavorite(it) } }, 
        onPlay = {
            vm.movieInfo?.movieData?.let { 
                // A missing name shows as "Film" in the player title. Nothing happens while
                // movieInfo or its movieData is still null.
                vm.preparePlayback(it.name ?: "Film", it.streamIcon)
                // The URL is built from host, username, password and streamId, with the extension
                // defaulting to mp4 when the movie data has none.
                navController.navigate("player?url=${vm.host}/movie/${vm.username}/${vm.password}/${it.streamId}.${it.containerExtension ?: "mp4"}") 
            }
        }
    )
}

/**
 * Registers the "series" route. It filters the series categories by hidden rows and, with the
 * parental flag on, by name, and it always prepends the two pseudo-categories.
 */
private fun NavGraphBuilder.seriesListContent(
    model: MainViewModel,
    isCategoryFilterOpen: MutableState<Boolean>,
    firstCardFocusRequester: FocusRequester,
    navController: NavHostController,
    parentalControlEnabled: State<Boolean>
) {
    composable("series") {
        LaunchedEffect(model.catalogCounts["series"]) {
            // Only a null series count triggers computeAndCacheCounts. Once the count is set, the
            // effect still reruns on each change but does nothing.
            if (model.catalogCounts["series"] == null) model.computeAndCacheCounts()
        }
        val userHiddenCats by model.hiddenCategories.collectAsState()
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
                        // Missing numbers print as 00. Season 2, episode 7 gives "S02E07", and an
                        // unknown season with episode 3 gives "S00E03". A series with no saved
                        // progress gets a null label.
                        val e = prog.episodeNumber ?: 0
                        "S%02dE%02d".format(s, e)
                    }
                }
            },
            onSeriesClick     = remember(model, navController) {
                { series: Series ->
                    model.fetchSeriesDetail(series)
                    navController.navigate("series_detail")
                }
            }
        )
    }
}

/**
 * Registers "series_browse". It shows the current model.seriesList with no category panel, and its
 * category callback does nothing. Clicking a series opens series_detail, as on the series tab.
 */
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

/**
 * Registers "series_detail", showing model.seriesInfo for model.selectedSeries. The favourite flag
 * matches contentId against seriesId and is false when no series is selected.
 */
private fun NavGraphBuilder.seriesDetailContent(
    model: MainViewModel,
    navController: NavHostController,
    watchHistory: State<List<WatchHistoryItem>>
) {
    composable("series_detail") {
        val seriesFavorites by model.favoriteSeries.collectAsState()
        val cachedPlaylistId by model.activePlaylistId.collectAsState()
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
                    // Episode URLs use the series path with episode.id, and the extension defaults
                    // to mp4.
                    val u = "${model.host}/series/${model.username}/${model.password}/${episode.id}.${episode.containerExtension ?: "mp4"}"
                    navController.navigate("player?url=$u")
                }
            }
        )
    }
}

// Composable destinations for the channel list and the playlist manager, together
// with the callbacks they hand to their screens.

@Composable
private fun ChannelsDestination(
    viewModel: MainViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Favourites are collected as a State and read inside isFavorite, so each check sees the
    // current list, not the list from the last composition.
    val favoritesState = viewModel.favorites.collectAsState()
    ChannelScreen(
        channels = viewModel.streams,
        selectedStreamId = viewModel.selectedLiveStreamId,
        isFavorite = { id -> favoritesState.value.any { it.streamId == id } },
        onToggleFavorite = viewModel::toggleFavorite,
        onChannelSelected = { channel ->
            viewModel.prepareLivePlayback(channel)
            navController.navigate("player?url=${Uri.encode(liveStreamUrl(viewModel, channel))}")
        },
        onChannelFocused = { channel ->
            viewModel.setSelectedChannelIcon(channel.streamIcon)
            viewModel.setSelectedChannelName(channel.name)
            viewModel.fetchEpg(channel.streamId, channel.epgChannelId)
        },
        onHeaderNavigate = { navController.popBackStack() },
        onEpgSelected = { channel ->
            viewModel.setSelectedChannelIcon(channel.streamIcon)
            viewModel.setSelectedChannelName(channel.name)
            viewModel.fetchEpg(channel.streamId, channel.epgChannelId)
            navController.navigate("epg")
        },
        onCatchupSelected = { channel ->
            // Only channels with a TV archive offer catch-up
            if ((channel.tvArchive ?: 0) > 0) {
                viewModel.selectCatchupStream(channel)
                navController.navigate("epg")
            }
        },
        epgMap = viewModel.currentEpgMap
    )
}

@Composable
private fun PlaylistsDestination(
    viewModel: MainViewModel,
    context: Context,
    navController: NavHostController,
    activationManager: ActivationManager,
    playlistsState: State<List<Playlist>>,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val managedLockedCount = viewModel.managedLockedPlaylistCount
    // The active id is read from the collected flow on each composition, so the screen sees a
    // newly activated playlist.
    val activePlaylistId = viewModel.activePlaylistId.collectAsState().value
    PlaylistScreen(
                    playlists = playlistsState.value,
                    managedLockedCount = managedLockedCount,
                    activePlaylistId = activePlaylistId,
                    onAdd = { name, host, user, pass ->
                        viewModel.addPlaylist(name, host, user, pass) { success ->
                            val message = if (success) {
                                "Playlist enregistrée. Touchez ACTIVER pour l'utiliser."
                            } else {
                                "Lien Xtream invalide"
                            }
                            // Add and update report their result through callbacks. Each outcome
                            // is shown as a short toast on the context passed in.
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    },
                    onUpdate = { playlist, name, host, user, pass ->
                        viewModel.updatePlaylist(playlist, name, host, user, pass) { success ->
                            val message = if (success) {
                                "Playlist mise à jour"
                            } else {
                                "Modification impossible"
                            }
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    },
                    onDelete = { playlist ->
                        viewModel.deletePlaylist(playlist)
                    },
                    onActivate = { playlist, onResult ->
                        viewModel.login(
                            alias = playlist.name,
                            host = playlist.host,
                            user = playlist.user,
                            pass = playlist.pass,
                            liveStreamProxyBaseUrl = playlist.liveStreamProxyBaseUrl,
                            managedPlaylistId = playlist.managedPlaylistId
                        ) { success ->
                            onResult(success)
                            // onResult is told the outcome first in both cases. A successful
                            // activation then replaces the playlist manager with the main menu, so
                            // BACK does not return to the manager.
                            if (success) {
                                navController.navigate("main_menu") {
                                    popUpTo("playlists") { inclusive = true }
                                }
                            } else {
                                // A failed activation keeps the user on the manager and shows a
                                // long toast.
                                Toast.makeText(
                                    context,
                                    "Activation impossible : vérifiez les identifiants ou la connexion",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    },
                    onDeactivate = {
                        viewModel.deactivatePlaylist()
                        Toast.makeText(context, "Playlist désactivée", Toast.LENGTH_SHORT).show()
                    },
                    onSync = { pin ->
                        viewModel.syncManagedPlaylists(activationManager, pin) { message ->
                            showToast(context, message)
                        }
                    }
                )
}

// Programmes that have already ended play from catch-up, anything else plays live.
private fun MainViewModel.catchupOrLiveUrl(stream: LiveStream?, program: EpgProgram?): String? {
    // Start and stop are parsed as epoch seconds and compared with the current time in seconds.
    // Example: stop 1000 and now 2000 selects catch-up. A null stream returns null. A missing
    // programme or an unparsable timestamp falls back to the live URL.
    if (stream == null) return null
    val start = program?.startTimestamp?.toLongOrNull()
    val stop = program?.stopTimestamp?.toLongOrNull()
    val now = System.currentTimeMillis() / 1000
    return if (start != null && stop != null && stop < now) program?.let { getCatchupUrl(stream, it) } else liveStreamUrl(this, stream)
}

internal fun navigateToCatchup(stream: LiveStream?, viewModel: MainViewModel, navController: NavHostController, program: EpgProgram) {
    if (stream == null) return
    // A null from startCatchupPlayback ends the call without navigating. Otherwise the playback's
    // url is encoded into the player route.
    val playback = viewModel.startCatchupPlayback(stream, program) ?: return
    navController.navigate("player?url=${android.net.Uri.encode(playback.url)}")
}

internal fun navigateToLive(stream: LiveStream?, viewModel: MainViewModel, navController: NavHostController) {
    // A null stream does nothing. Otherwise the stream is prepared and played exactly as in
    // playLiveStream.
    if (stream == null) return
    viewModel.prepareLivePlayback(stream)
    navController.navigate("player?url=${android.net.Uri.encode(liveStreamUrl(viewModel, stream))}")
}

/**
 * An out-of-range index yields null through getOrNull instead of throwing.
 */
private fun streamNameAt(viewModel: MainViewModel, index: Int): String? = viewModel.streams.getOrNull(index)?.name

/**
 * The title is passed to decodeEpgText even when it is null, so decodeEpgText decides what a
 * missing stream or EPG entry becomes.
 */
private fun epgTitleAt(viewModel: MainViewModel, index: Int): String? =
    viewModel.streams.getOrNull(index)?.let { viewModel.currentEpgMap[it.streamId]?.title }.let(viewModel::decodeEpgText)

private fun decodeTitle(viewModel: MainViewModel, value: String?): String = viewModel.decodeEpgText(value)

/**
 * Both wrappers return decodeEpgText's result unchanged and differ only in their names.
 */
private fun decodeDescription(viewModel: MainViewModel, value: String?): String = viewModel.decodeEpgText(value)

private fun androidx.navigation.NavArgumentBuilder.urlArgument() {
    type = NavType.StringType
}

/**
 * The player route. It decides from the URL whether the stream is live, gathers the model's
 * zapping data for live playback, and wires the PlayerScreen callbacks to navigation and the
 * model.
 */
@Composable
private fun AnimatedContentScope.PlayerDestination(
    appViewModel: MainViewModel, context: android.content.Context, navController: NavHostController,
    watchHistory: androidx.compose.runtime.State<List<WatchHistoryItem>>, parentalLockEnabled: androidx.compose.runtime.State<Boolean>, liveNowTitleTick: androidx.compose.runtime.State<String>, liveNowDescriptionTick: androidx.compose.runtime.State<String>, liveNowImageTick: androidx.compose.runtime.State<String>, entry: androidx.navigation.NavBackStackEntry,
) {
    // A missing argument becomes an empty string, which makes isLive false. Example:
    // ".../live/u/p/5.ts" is live, ".../movie/1.m3u8" is not, and a ".m3u8" URL without any of the
    // excluded segments is live.
    val encodedUrl = entry.arguments?.getString("url") ?: ""
    // Live: /live/ paths, or HLS playlists that are not movies, series or timeshift
    val isLive = encodedUrl.contains("/live/", ignoreCase = true) || (encodedUrl.contains(".m3u8", ignoreCase = true) && !encodedUrl.contains("/movie/", ignoreCase = true) && !encodedUrl.contains("/series/", ignoreCase = true) && !encodedUrl.contains("/timeshift/", ignoreCase = true))

    // Remembered per URL. A positive position prepared in the model comes first, then the history
    // entry with exactly this url, then 0. Example: a model value of 0 with a history entry of
    // 90000 starts at 90000.
    val startPositionMs = androidx.compose.runtime.remember(encodedUrl) { appViewModel.playbackStartPositionMs.takeIf { it > 0L } ?: watchHistory.value.firstOrNull { it.url == encodedUrl }?.positionMs ?: 0L }
    // Title and cover are snapshotted when the URL first composes, so onProgress keeps saving
    // under them even if the model moves on. playbackSubtitle below reads the current value
    // instead.
    val playbackTitle = androidx.compose.runtime.remember(encodedUrl) { appViewModel.playbackTitle }
    val playbackCoverUrl = androidx.compose.runtime.remember(encodedUrl) { appViewModel.playbackImageUrl }
    
    val hiddenCategories by appViewModel.hiddenCategories.collectAsState()
    val favorites by appViewModel.favorites.collectAsState()
    
    // The set turns the per-channel favourite checks below into direct lookups, and it is rebuilt
    // only when the favourites list changes.
    val favoriteIds = androidx.compose.runtime.remember(favorites) {
        favorites.map { it.streamId }.toSet()
    }
    
    val textScale by appViewModel.liveOverlayTextScale.collectAsState()
    
    val appSettings = androidx.compose.runtime.remember(context) { app.zaldebex.player.data.local.AppSettings(context.applicationContext) }
    val recentGroupEnabled by appSettings.liveRecentGroupEnabled.collectAsState(initial = app.zaldebex.player.data.local.LIVE_RECENT_GROUP_DEFAULT)
    
    // The same list as on the live screen: the pseudo-categories first, then the categories that
    // are neither hidden nor, with the lock on, parental.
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
    val recallNames = appViewModel.getRecallChannelNames()
    // These lists are index-aligned with model.streams, so position i in each one describes the
    // same channel. For non-live playback they are all empty.
    val channelNames = if (isLive) appViewModel.streams.map { it.name } else emptyList()
    // Titles are decoded, and blank ones become null.
    val channelEpgTitles = if (isLive) appViewModel.streams.map { stream -> appViewModel.currentEpgMap[stream.streamId]?.title.let(appViewModel::decodeEpgText)?.takeUnless { it.isBlank() } } else emptyList()
    val channelIsFavorite = if (isLive) appViewModel.streams.map { stream -> stream.streamId in favoriteIds } else emptyList()
    val visibleCategories = if (isLive) liveCategoryItems else emptyList()
    val selectedLiveCategoryId = appViewModel.selectedLiveCategoryId
    val isChannelCategoryLoading = isLive && appViewModel.isLoading
    val liveOverlayTextScale = textScale
    // True only for live playback whose playing stream id is in the favourites. A null playing id
    // gives false.
    val isCurrentChannelFavorite = isLive && appViewModel.playingLiveStreamId?.let { it in favoriteIds } == true

    // selectedChannelIndex is -1 outside live playback. BACK returns live viewers to the live
    // screen and pops the stack for everything else.
    app.zaldebex.player.ui.player.PlayerScreen(
        url = encodedUrl,
        isLiveTV = isLive,
        channelName = liveNowSubtitle,
        programDescription = liveNowDescription,
        streamCoverUrl = liveNowImageUrl,
        startPositionMs = startPositionMs,
        playbackTitle = playbackSubtitle,
        onProgress = { positionMs, durationMs ->
            saveProgress(appViewModel, encodedUrl, playbackTitle, playbackCoverUrl, positionMs, durationMs)
        },
        canPlayNext = {
            tryAdvanceCatchup(appViewModel, navController, encodedUrl)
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
        selectedChannelIndex = if (isLive) liveStreamIndexOf(appViewModel, encodedUrl) else -1,
        isCurrentChannelFavorite = isCurrentChannelFavorite,
        getChannelEpgTitle = { index -> epgTitleAt(appViewModel, index) },
        onCategorySelected = { category ->
            onLiveCategorySelected(appViewModel, category)
        },
        onLiveChannelSelected = { index ->
            liveStreamUrlAt(appViewModel, index)
        },
        channelNumbers = if (isLive) appViewModel.streams.map { it.num } else emptyList(),
        channelIndexOf = { url -> liveStreamIndexOf(appViewModel, url) },
        onNextChannel = { url -> nextLiveStreamUrl(appViewModel, url) },
        onPreviousChannel = { url -> previousLiveStreamUrl(appViewModel, url) },
        onRecallChannel = { slot -> recallLiveChannelUrl(appViewModel, slot) },
        onToggleFavorite = { index -> toggleFavoriteAndNotify(appViewModel, context, index) },
        onBack = { if (isLive) goToLiveScreen(navController) else navController.popBackStack() }
    )
}

// Bottom navigation bar: a box holding a row of screen items, each either a stacked icon and label
// or a horizontal icon and label depending on screen orientation, forwarding clicks to the handler.
@Composable
internal fun MobileBottomNavigation(
    items: List<Screen>,
    currentDestination: NavDestination?,
    onScreenSelected: (Screen) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Landscape is judged by width exceeding height in dp, so a square screen counts as portrait.
    val landscape = configuration.screenWidthDp > configuration.screenHeightDp
    // The bar sits above the system navigation bar, because the box adds the bottom inset to both
    // its height and its bottom padding. Example: with a 24dp inset in portrait, the box is 70 +
    // 24 + 10 = 104dp high with 30dp of bottom padding.
    val navigationInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val navShape = RoundedCornerShape(28.dp)
    val navHeight = if (landscape) 48.dp else 70.dp
    // Short labels override screen.label for the five tabs. Any other screen falls back to its own
    // label.
    val bottomLabels = mapOf(
        Screen.Home to "Accueil",
        Screen.Live to "Direct",
        Screen.Films to "Films",
        Screen.Series to "Séries",
        Screen.Guide to "Replay",
    )
    val horizontalInset = if (landscape) 72.dp else 12.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(navHeight + navigationInset + 10.dp)
            .padding(start = horizontalInset, end = horizontalInset, bottom = navigationInset + 6.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(navHeight)
                .clip(navShape)
                .background(surfaceDark.copy(alpha = 0.97f))
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.72f), navShape)
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An item counts as selected when any destination in the current hierarchy has its
            // route, so a nested destination still highlights its parent tab.
            items.forEach { screen ->
                val selected = currentDestination
                    ?.hierarchy
                    ?.any { it.route == screen.route } == true
                val label = bottomLabels[screen] ?: screen.label
                val itemShape = RoundedCornerShape(22.dp)
                val contentColor = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                val itemModifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(itemShape)
                    .then(
                        if (selected) {
                            // A selected item gets a gradient fill and white content. The others
                            // have no background and use onSurfaceVariant.
                            Modifier.background(
                                Brush.horizontalGradient(
                                    listOf(Color(0xFF22D3EE), Color(0xFF2563EB))
                                )
                            )
                        } else Modifier
                    )
                    .clickable { onScreenSelected(screen) }
                    .padding(horizontal = if (landscape) 8.dp else 3.dp)
                val fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                // In landscape the icon and label sit side by side, with an 18dp icon. In portrait
                // they are stacked, with a 22dp icon.
                if (landscape) {
                    Row(
                        modifier = itemModifier,
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = screen.icon,
                            contentDescription = label,
                            modifier = Modifier.size(18.dp),
                            tint = contentColor,
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            text = label,
                            color = contentColor,
                            fontWeight = fontWeight,
                            overflow = TextOverflow.Clip,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                } else {
                    Column(
                        modifier = itemModifier,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(
                            imageVector = screen.icon,
                            contentDescription = label,
                            modifier = Modifier.size(22.dp),
                            tint = contentColor,
                        )
                        Spacer(modifier = Modifier.height(3.dp))
                        Text(
                            text = label,
                            color = contentColor,
                            fontWeight = fontWeight,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Clip,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The drawer body. It shows a header with the app icon and the playlist status, then the primary
 * screens, a gap, the secondary screens, and a final quit item. Every item can hand focus to the
 * content target when one is given.
 */
@Composable
internal fun TvSideNavigationContent(
    playlistStatusError: Boolean,
    playlistStatusText: String,
    primaryScreens: List<Screen>,
    secondaryScreens: List<Screen>,
    onQuit: () -> Unit,
    contentFocusRequester: FocusRequester?,
    currentDestination: NavDestination?,
    onOpenScreen: (Screen) -> Unit,
    tvNavFirstFocus: FocusRequester,
    tvNavFocusRequesters: Map<Screen, FocusRequester>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(vertical = 10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 4.dp
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.zaldebex_icon_uhd),
                contentDescription = "ZALDEBEX",
                modifier = Modifier.size(42.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "ZALDEBEX",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The status text turns to the error colour when playlistStatusError is set, and it wraps
        // to at most two lines.
        Text(
            text = playlistStatusText,
            modifier = Modifier.padding(bottom = 5.dp),
            color = if (playlistStatusError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )

        // getValue throws for a missing key, so tvNavFocusRequesters must hold every primary
        // screen except Home.
        primaryScreens.forEach { screen ->
            val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
            TvNavigationItem(
                screen = screen,
                selected = selected,
                onClick = { onOpenScreen(screen) },
                // Home uses the shared first-focus requester; the others have their own.
                requester = if (screen == Screen.Home) tvNavFirstFocus else tvNavFocusRequesters.getValue(screen),
                onMoveToContent = contentFocusRequester?.let { requester -> { requester.requestFocusSafely() } },
            )
        }

        Spacer(Modifier.height(4.dp))

        // Here every secondary screen needs an entry in tvNavFocusRequesters. When
        // contentFocusRequester is null, no item gets a move-to-content action.
        secondaryScreens.forEach { screen ->
            val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
            TvNavigationItem(
                screen = screen,
                selected = selected,
                onClick = { onOpenScreen(screen) },
                requester = tvNavFocusRequesters.getValue(screen),
                onMoveToContent = contentFocusRequester?.let { requester -> { requester.requestFocusSafely() } },
            )
        }

        // Quit uses a requester remembered here rather than one from the map, and it is never
        // shown as selected.
        TvNavigationItem(
            screen = Screen.Quit,
            selected = false,
            onClick = onQuit,
            requester = remember { FocusRequester() },
            onMoveToContent = contentFocusRequester?.let { requester -> { requester.requestFocusSafely() } },
        )
    }
}

/**
 * Each reader below only returns state.value. Called inside a composable, the read is still
 * registered, so the caller recomposes when the value changes.
 */
private fun readEnabled(state: State<Boolean>): Boolean = state.value

private fun readCount(state: State<Int?>): Int? = state.value

private fun readFlag1(state: State<Boolean>): Boolean = state.value

private fun readFlag2(state: State<Boolean>): Boolean = state.value

private fun readScale(state: State<Float>): Float = state.value

private fun readFlag3(state: State<Boolean>): Boolean = state.value

private fun readFlag4(state: State<Boolean>): Boolean = state.value

private fun readFlag5(state: State<Boolean>): Boolean = state.value

private fun readFlag6(state: State<Boolean>): Boolean = state.value

/**
 * Writing the state recomposes every composable that read it.
 */
internal fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readQuery(state: State<String>): String = state.value

/**
 * Returns the raw usage map, whose keys still carry the playlist prefix that MainMenuDestination
 * strips.
 */
internal fun readChannelCounts(state: State<Map<String, Int>>): Map<String, Int> = state.value

internal fun readHiddenCategories(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readHiddenCategoriesAll(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readHiddenCategoriesFiltered(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readHiddenCategoriesSorted(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readHiddenCategoriesNested(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readFavoriteChannels(state: State<List<FavoriteChannel>>): List<FavoriteChannel> = state.value

private fun readFavoriteMedia(state: State<List<FavoriteMedia>>): List<FavoriteMedia> = state.value

private fun readFavoriteMediaList(state: State<List<FavoriteMedia>>): List<FavoriteMedia> = state.value

private fun readFavoriteChannelList(state: State<List<FavoriteChannel>>): List<FavoriteChannel> = state.value

private fun readHiddenCategoriesPending(state: State<List<HiddenCategory>>): List<HiddenCategory> = state.value

private fun readFavoriteChannelsNested(state: State<List<FavoriteChannel>>): List<FavoriteChannel> = state.value

private fun readScaleNested(state: State<Float>): Float = state.value

private fun readFlagNested(state: State<Boolean>): Boolean = state.value

/**
 * The generic form of the typed readers above, used where only the value's type differs.
 */
private fun <T> readValue(state: State<T>): T = state.value
