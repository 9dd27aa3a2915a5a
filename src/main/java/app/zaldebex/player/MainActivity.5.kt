package app.zaldebex.player

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.main.DirectChannel
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.search.SearchScreen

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

fun navigateToActivation(nav: NavHostController) = nav.navigate("activation")

fun navigateToPlaylists(nav: NavHostController) = nav.navigate("playlists")

fun navigateToSearch(nav: NavHostController) = nav.navigate("search")

fun refreshContentAction(model: MainViewModel) = model.refreshContent()

// --- TAB NAVIGATION ACTIONS ---

fun navigateHomeTab(onNavigate: (Screen) -> Unit) = onNavigate(Screen.Home)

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
    model.preparePlayback(channel.title, channel.imageUrl)
    // Uri.encode percent-encodes the stream URL so its own '?', '&' and '/' stay inside the single
    // url argument instead of splitting the route.
    nav.navigate("player?url=${Uri.encode(channel.streamUrl)}")
}

fun playLiveStream(
    model: MainViewModel,
    nav: NavHostController,
    stream: LiveStream,
) {
    // Playback details are set on the model before navigating, so they are in place when the
    // player route opens.
    model.prepareLivePlayback(stream)
    val url = liveStreamUrl(model, stream)
    nav.navigate("player?url=${Uri.encode(url)}")
}

fun openMovieDetail(
    model: MainViewModel,
    nav: NavHostController,
    movie: Movie,
) {
    // The movie_detail route carries no id, so the movie must be handed to the model before
    // navigating; the destination has only that state to go on.
    model.fetchMovieDetail(movie)
    nav.navigate("movie_detail")
}

fun playFavoriteChannel(
    model: MainViewModel,
    nav: NavHostController,
    fav: FavoriteChannel,
) {
    model.prepareLivePlayback(fav.streamId, fav.name, fav.icon)
    val url = model.liveUrlFor(fav.streamId)
    nav.navigate("player?url=${Uri.encode(url)}")
}

fun playWatchHistoryItem(
    model: MainViewModel,
    nav: NavHostController,
    item: WatchHistoryItem,
) {
    // The stored positionMs is passed along with the title and image, unlike the direct channel
    // path.
    model.preparePlayback(item.title, item.imageUrl, item.positionMs)
    nav.navigate("player?url=${Uri.encode(item.url)}")
}

// --- FOCUS ACTIONS ---

fun requestFocusWhenActivated(
    isActive: Boolean,
    requested: Boolean,
    focusRequester: FocusRequester,
) {
    // The requested flag limits focus to one request per activation, so a repeated call does not
    // steal focus back after the user moves it.
    if (isActive && !requested) {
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
    val query = model.searchQuery
    val onQueryChange = { q: String -> model.onSearchQueryChange(q) }
    val channelResults = model.searchResultsChannels
    val movieResults = model.searchResultsMovies
    val seriesResults = model.searchResultsSeries
    val isIndexing = model.isSearchIndexing
    // Same steps as playLiveStream, kept inline as a lambda for SearchScreen.
    val onPlayChannel = { stream: LiveStream ->
        model.prepareLivePlayback(stream)
        val url = liveStreamUrl(model, stream)
        nav.navigate("player?url=${Uri.encode(url)}")
    }
    val onPlayMovie = { movie: Movie ->
        model.fetchMovieDetail(movie)
        nav.navigate("movie_detail")
    }
    // The series_detail route has no argument either, so the fetch has to come first.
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
