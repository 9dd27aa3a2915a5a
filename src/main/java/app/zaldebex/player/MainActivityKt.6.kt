package app.zaldebex.player

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.navigation.NavHostController
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.MainViewModel

private fun saveProgress(model: MainViewModel, url: String, title: String, streamUrl: String, w: Long, d: Long) {
    model.saveWatchProgress(url, w, d, title, streamUrl)
}

private fun tryAdvanceCatchup(model: MainViewModel, nav: NavHostController, currentUrl: String): Boolean {
    val next = model.advanceCatchupPlayback() ?: return false
    nav.navigate("player?url=${Uri.encode(next.url)}") {
        // Removes the current player entry so stepping through catch-up segments does not grow the
        // back stack.
        popUpTo("player?url=$currentUrl") { inclusive = true }
    }
    return true
}

private fun nextLiveStreamUrl(model: MainViewModel, currentUrl: String): String? {
    val streams = model.streams
    val idx = streams.indexOfFirst { liveStreamUrl(model, it) == currentUrl }
    // A URL matching no listed stream yields no neighbour.
    if (idx == -1) return null
    // Wraps past the last channel to the first, e.g. index 4 of 5 streams gives 0; size is nonzero
    // because a match was found.
    val next = streams[(idx + 1) % streams.size]
    model.prepareLivePlayback(next)
    return liveStreamUrl(model, next)
}

private fun recallLiveChannelUrl(model: MainViewModel, slot: Int): String? =
    model.recallLiveChannel(slot)

private fun previousLiveStreamUrl(model: MainViewModel, currentUrl: String): String? {
    val streams = model.streams
    val idx = streams.indexOfFirst { liveStreamUrl(model, it) == currentUrl }
    if (idx == -1) return null
    // Wraps from the first channel to the last, e.g. index 0 of 5 streams gives 4.
    val prev = streams[if (idx - 1 < 0) streams.size - 1 else idx - 1]
    model.prepareLivePlayback(prev)
    return liveStreamUrl(model, prev)
}

private fun liveStreamUrlAt(model: MainViewModel, index: Int): String? {
    val stream = model.streams.getOrNull(index) ?: return null
    model.prepareLivePlayback(stream)
    return liveStreamUrl(model, stream)
}

private fun onLiveCategorySelected(model: MainViewModel, category: Category) {
    model.recordLiveCategoryUsage(category.categoryId)
    model.fetchStreams(category.categoryId)
}

private fun toggleFavoriteAndNotify(model: MainViewModel, context: Context, epgIndex: Int) {
    val nowFavorite = model.toggleCurrentLiveFavorite()
    // Null means nothing was toggled, so no toast appears.
    if (nowFavorite != null) {
        Toast.makeText(
            context,
            if (nowFavorite) "Retirée des favoris" else "Ajoutée aux favoris",
            Toast.LENGTH_SHORT
        ).show()
    }
}

// Returns to an existing Live screen on the back stack, or opens a fresh one in place of the current screen.
private fun goToLiveScreen(nav: NavHostController) {
    val poppedToExisting =
        nav.popBackStack(Screen.Live.route, inclusive = false, saveState = false)
    if (!poppedToExisting) {
        // Drops the current screen first so the new Live screen replaces it rather than stacking
        // above it.
        nav.popBackStack()
        nav.navigate(Screen.Live.route) { launchSingleTop = true }
    }
}
