package app.zaldebex.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.login.LoginScreen
import app.zaldebex.player.utils.ActivationManager

// Builds the navigation graph for the app's routes, from the splash screen to the player.
fun buildAppNavGraph(
	model: MainViewModel,
	controller: NavHostController,
	up: Function1<*, *>,
	focusRequester: FocusRequester,
	hasLinks: Boolean,
	currentHttpProxyUrl: State<*>,
	currentVpnMode: State<*>,
	iuptvLinkUrl: State<*>,
	positionToResumeSeconds: State<*>,
	bufferDurationMs: State<*>,
	timeshiftWindowSeconds: State<*>,
	settings: Boolean,
	focusRequester2: FocusRequester,
	context: Context,
	onLongAction: MutableState<*>,
	focusRequester3: FocusRequester,
	navOptions: NavOptions,
	focusRequester4: FocusRequester,
	focusRequester5: FocusRequester,
	activationManager: ActivationManager,
	normalizedCredentials: State<*>,
	currentUser: MutableState<*>,
	username: State<*>,
	password: State<*>,
	host: State<*>,
	port: State<*>,
	preferredStreamFormat: State<*>,
	NavHost: NavGraphBuilder
    ): Unit {
        NavHost.composable("splash") {
            SplashScreen()
        }
        NavHost.composable("login") {
            // Login events forwarded to ViewModel

            LoginScreen(
                { name: String, h: String, u: String, p: String ->
                    model.login(name, h, u, p) { success ->
                        if (success) {
                            // Navigation happens only when login succeeds. On failure the user
                            // stays on the login screen, and nothing else in this callback reports
                            // the error.
                            controller.navigate("main_menu") {
                                // Removing "login" itself (inclusive) from the back stack means
                                // Back from the main menu leaves the app instead of returning to
                                // the login form.
                                popUpTo("login") { inclusive = true }
                            }
                        }
                    }
                },
                {
                    // The second callback opens playlists without logging in. "login" stays on the
                    // back stack, so Back returns to it.
                    controller.navigate("playlists")
                }
            )
        }
        NavHost.composable("main_menu") {
            // Every route gets the composable's AnimatedContentScope (this) and its
            // NavBackStackEntry (it) as the last two arguments.
            MainMenuRoute(model, up, controller, focusRequester, hasLinks, currentHttpProxyUrl, currentVpnMode, iuptvLinkUrl, positionToResumeSeconds, bufferDurationMs, timeshiftWindowSeconds, settings, focusRequester2, this, it)
        }
        NavHost.composable("search") {
            SearchRoute(model, controller, this, it)
        }
        NavHost.composable("categories") {
            CategoriesRoute(model, context, controller, onLongAction, focusRequester3, navOptions, currentHttpProxyUrl, this, it)
        }
        NavHost.composable("films") {
            FilmsRoute(model, onLongAction, focusRequester4, controller, currentHttpProxyUrl, this, it)
        }
        NavHost.composable("vod_list") {
            VodListRoute(model, controller, this, it)
        }
        NavHost.composable("movie_detail") {
            MovieDetailRoute(model, controller, this, it)
        }
        NavHost.composable("series") {
            SeriesRoute(model, onLongAction, focusRequester5, controller, currentHttpProxyUrl, this, it)
        }
        NavHost.composable("series_list") {
            SeriesListRoute(model, controller, this, it)
        }
        NavHost.composable("series_detail") {
            SeriesDetailRoute(model, controller, iuptvLinkUrl, this, it)
        }
        NavHost.composable("channels") {
            ChannelsRoute(model, controller, this, it)
        }
        NavHost.composable("playlists") {
            PlaylistsRoute(model, context, controller, activationManager, normalizedCredentials, this, it)
        }
        NavHost.composable("activation") {
            ActivationRoute(activationManager, controller, currentUser, this, it)
        }
        NavHost.composable("settings") {
            SettingsRoute(model, controller, username, password, host, port, preferredStreamFormat, this, it)
        }
        NavHost.composable("list_management") {
            ListManagementRoute(model, this, it)
        }
        NavHost.composable("epg") {
            EpgRoute(model, controller, this, it)
        }
        // The stream address is passed as a query argument, so callers build "player?url=<value>".
        // The value must be URL-encoded, or characters such as '&' or '?' in it would break the
        // query.
        NavHost.composable(
            route = "player?url={url}",
            arguments = listOf(navArgument("url") { type = NavType.StringType })
        ) { it ->
            PlayerRoute(model, context, controller, iuptvLinkUrl, currentHttpProxyUrl, preferredStreamFormat, password, port, this, it)
        }

}
