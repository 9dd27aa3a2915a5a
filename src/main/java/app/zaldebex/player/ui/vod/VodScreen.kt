/*
 * Builds the film browser state and hands the rendering to TvMediaBrowser. vodStreams are sorted
 * by the chosen key, then filtered by the search text. The cursor index points into that filtered
 * list, and the film under it is passed to the preview slot. The selected category, sort key,
 * search and cursor use rememberSaveable, so they survive recreation. When a category list arrives
 * without the current selection in it, a default category is chosen and its streams are requested
 * through onFetchStreams. The plot of the focused film is requested only after the cursor has
 * rested on it for a moment.
 */
package app.zaldebex.player.ui.vod

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.theme.panelBorder
import app.zaldebex.player.ui.theme.surfaceDark
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import kotlinx.coroutines.delay

/** Films: categories, sort, search and posters in the TV browser; the plot loads for the focused film. */
@Composable
fun VodScreen(
    vodStreams: List<Movie>,
    vodCategories: List<Category>,
    onFetchStreams: (String) -> Unit,
    onMovieClick: (Movie) -> Unit,
    parentalLock: Boolean = false,
    totalMovieCount: Int? = null,
    onUnlockRequest: () -> Unit = {},
    sidebarFocusRequester: FocusRequester? = null,
    onSetParentalLock: () -> Unit = {},
    onHideCategory: () -> Unit = {},
    getWatchProgress: (Int) -> Float? = { null },
    getMoviePlot: (Int) -> String? = { null },
    onFetchMoviePlot: (Movie) -> Unit = {},
) {
    // Null until the first category list is handled by the effect below.
    var selectedCategory by rememberSaveable { mutableStateOf<String?>(null) }
    var sortKey by rememberSaveable { mutableStateOf("recent") }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // Keyed by selectedCategory, so picking another category starts the cursor again at index 0.
    var focusedIndex by rememberSaveable(selectedCategory) { mutableIntStateOf(0) }
    val gridFocus = remember { FocusRequester() }
    val configuration = LocalConfiguration.current
    // Either side being small makes the layout compact. For example, 960×540 dp is not compact,
    // but 960×400 dp is.
    val compact = configuration.screenWidthDp < 600 || configuration.screenHeightDp < 480

    // "title" sorts by the cleaned, lowercased title. "rating" sorts from highest to lowest,
    // reading "7,5" as 7.5; a null or unparseable rating counts as 0.0, and ties fall back to the
    // raw name. Any other key, "recent" included, sorts by the added value as a Long, newest
    // first, with missing values counted as 0.
    val sortedMovies = remember(vodStreams, sortKey) {
        when (sortKey) {
            "title" -> vodStreams.sortedBy { mediaCleanTitle(it.name).lowercase() }
            "rating" -> vodStreams.sortedWith(
                compareByDescending<Movie> { it.rating?.replace(',', '.')?.toDoubleOrNull() ?: 0.0 }
                    .thenBy { it.name.orEmpty().lowercase() }
            )
            else -> vodStreams.sortedByDescending { it.added?.toLongOrNull() ?: 0L }
        }
    }
    // The query is trimmed, so a blank search shows everything. Matching is a case-insensitive
    // substring of the raw name, not the cleaned title, so " matrix " matches "The Matrix FHD".
    val visibleMovies = remember(sortedMovies, searchQuery) {
        val query = searchQuery.trim()
        if (query.isEmpty()) sortedMovies
        else sortedMovies.filter { it.name.orEmpty().contains(query, ignoreCase = true) }
    }

    // Runs on each new category list. An empty list is ignored. A selection still present in the
    // list is kept and nothing is fetched. Otherwise, including the first null selection, the
    // category with id "-2" is chosen when present, else the first one, and its streams are
    // requested.
    LaunchedEffect(vodCategories) {
        if (vodCategories.isEmpty()) return@LaunchedEffect
        if (vodCategories.none { it.categoryId == selectedCategory }) {
            val target = vodCategories.firstOrNull { it.categoryId == "-2" } ?: vodCategories.first()
            selectedCategory = target.categoryId
            onFetchStreams(target.categoryId)
        }
    }
    // Keeps the cursor valid after sorting, searching or new streams. With 5 visible films, an
    // index of 12 becomes 0. An empty list also gives 0, and getOrNull then yields null.
    LaunchedEffect(visibleMovies) {
        if (focusedIndex !in visibleMovies.indices) focusedIndex = 0
    }
    val focusedMovie = visibleMovies.getOrNull(focusedIndex)
    // Keyed by stream id, so moving the cursor cancels the pending delay of the previous film.
    // Only a film that stays focused for the whole wait gets its plot requested, and an empty list
    // requests nothing.
    LaunchedEffect(focusedMovie?.streamId) {
        val movie = focusedMovie ?: return@LaunchedEffect
        // Waits for the cursor to settle so scrolling through the grid does not fetch every plot.
        delay(350)
        onFetchMoviePlot(movie)
    }

    // Clicking a category fetches its streams, even if it is already selected. Search and sort
    // changes set the cursor back to 0, so it starts at the top of the new order.
    TvMediaBrowser(
        title = "FILMS",
        emptyMessage = "Aucun film ne correspond à",
        searchLabel = "Rechercher un film",
        categories = vodCategories,
        selectedCategory = selectedCategory,
        onCategoryClick = { category ->
            selectedCategory = category.categoryId
            onFetchStreams(category.categoryId)
        },
        items = visibleMovies,
        initialIndex = null,
        focusedIndex = focusedIndex,
        onFocusedIndexChange = { focusedIndex = it },
        search = searchQuery,
        onSearchChange = {
            searchQuery = it
            focusedIndex = 0
        },
        sortKey = sortKey,
        onSortChange = {
            sortKey = it
            focusedIndex = 0
        },
        focusRequester = gridFocus,
        compactLandscape = compact,
        onOpenMenu = { sidebarFocusRequester?.requestFocusSafely() },
        onBackPressed = {},
        onItemClick = onMovieClick,
        itemContent = { movie, selected ->
            MovieItem(movie = movie, selected = selected, progress = getWatchProgress(movie.streamId))
        },
        detailContent = { movie, modifier ->
            MoviePreviewPanel(movie = movie, plot = movie?.let { getMoviePlot(it.streamId) }, modifier = modifier)
        },
        totalCount = totalMovieCount,
    )
}

/**
 * Shows a grid cell: the poster, with a progress bar over its bottom edge when watch progress is
 * known, and a one-line title. When selected, the title turns to the primary colour and bold.
 */
@Composable
private fun MovieItem(movie: Movie, selected: Boolean, progress: Float?) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        MediaPoster(movie.streamIcon, movie.name, movie.rating, selected) {
            // No bar is drawn when progress is null, which is always the case with the default
            // getWatchProgress.
            progress?.let {
                LinearProgressIndicator(
                    progress = { it },
                    modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = Color.Black.copy(alpha = 0.5f)
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            mediaCleanTitle(movie.name),
            color = if (selected) MaterialTheme.colorScheme.primary else Color.White,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Fills the browser's detail area for the focused film. With no film, it shows a hint to browse
 * the grid; otherwise it shows the poster, title, badges and plot.
 */
@Composable
private fun MoviePreviewPanel(movie: Movie?, plot: String?, modifier: Modifier) {
    Surface(
        modifier = modifier,
        color = surfaceDark,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, panelBorder)
    ) {
        if (movie == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text(
                    "Parcourez la grille pour voir le détail d'un film",
                    modifier = Modifier.padding(20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Leaves the Surface content early, so nothing below is composed without a film.
            return@Surface
        }
        val quality = remember(movie.name) { mediaQualityTag(movie.name) }
        val rating = remember(movie.rating) { mediaRatingLabel(movie.rating) }
        Column(
            Modifier.fillMaxSize().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The weight with fill = false lets the poster shrink to leave room for the text under
            // it. The 2:3 ratio is fitted to the height first, so a 300 dp high slot gives a 200
            // dp wide poster.
            GlideImage(
                imageModel = { movie.streamIcon },
                imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .aspectRatio(2f / 3f, matchHeightConstraintsFirst = true)
                    .clip(RoundedCornerShape(8.dp))
            )
            Text(
                mediaCleanTitle(movie.name),
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                quality?.let { MediaBadge(it, MaterialTheme.colorScheme.primary) }
                rating?.let { MediaBadge("★ $it", Color(0xFFFFC229)) }
            }
            // The plot comes from getMoviePlot. Null or blank shows the placeholder, which is
            // always the case with the default that returns null.
            Text(
                plot?.takeIf { it.isNotBlank() } ?: "Pas de synopsis fourni par le panneau.",
                maxLines = 8,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
