/*
 * Shows a catalogue of series that the user can filter by category, search by name and sort, and
 * opens a series when its card is clicked. Sort and search state produce `sortedSeries` and then
 * `visibleSeries`, and both layouts read from that list. Builds under any package other than the
 * mobile one hand everything to `TvMediaBrowser`, which gets a preview panel and a focus index
 * kept here. The mobile build uses its own header, category chips and adaptive grid. Whenever
 * `categories` changes, the selection is checked, and a missing category is replaced and reported
 * to the caller.
 */
package app.zaldebex.player.ui.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.PosterPreloader
import app.zaldebex.player.ui.theme.focusGlow
import app.zaldebex.player.ui.theme.panelBorder
import app.zaldebex.player.ui.theme.surfaceDark
import app.zaldebex.player.ui.vod.MediaBadge
import app.zaldebex.player.ui.vod.MediaPoster
import app.zaldebex.player.ui.vod.TvMediaBrowser
import app.zaldebex.player.ui.vod.mediaCleanTitle
import app.zaldebex.player.ui.vod.mediaQualityTag
import app.zaldebex.player.ui.vod.mediaRatingLabel
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

@Composable
fun SeriesScreen(
    series: List<Series>,
    categories: List<Category>,
    onCategoryClick: (String) -> Unit,
    detailOpen: Boolean = false,
    initialIndex: Int? = null,
    onClose: () -> Unit = {},
    firstCardFocusRequester: FocusRequester? = null,
    onOpenCategories: () -> Unit = {},
    onBackPressed: (() -> Unit)? = null,
    getResumeLabel: (Int) -> String? = { null },
    showCategoryFilter: Boolean = false,
    totalCount: Int? = null,
    onCategoryDismiss: () -> Unit = {},
    onActiveChipClick: () -> Unit = {},
    onSeriesClick: (Series) -> Unit,
) {
    // Starts as null, so the first non-empty `categories` list always triggers the auto-selection
    // effect below; being saveable, a choice survives recreation and is kept if it is still
    // listed.
    var selectedCategory by rememberSaveable { mutableStateOf<String?>(null) }
    // Ignores further clicks once a series is being opened.
    var seriesOpening by remember { mutableStateOf(false) }
    // Expected values are "recent", "title" and "rating"; anything else is handled as "recent" by
    // the sort, the label and the cycling helper.
    var sortKey by rememberSaveable { mutableStateOf("recent") }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    val fallbackFocus = remember { FocusRequester() }
    // A requester from the caller takes priority; the local one means `TvMediaBrowser` always
    // receives a non-null requester.
    val initialFocus = firstCardFocusRequester ?: fallbackFocus
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    // The mobile layout is chosen only on an exact package-name match; every other build takes the
    // TV branch.
    val isMobile = context.packageName == "app.zaldebex.mob"
    // Only the TV browser uses this flag. For example, 960×540 dp is not compact, while 800×400 dp
    // is compact because its height is below 480.
    val compact = configuration.screenWidthDp < 600 || configuration.screenHeightDp < 480
    // Re-sorted only when the list or the key changes. "title" sorts case-insensitively and puts
    // null names first as empty strings. "rating" sorts by descending parsed rating, with ties
    // broken by name. The default sorts by descending numeric `lastModified`, with ties broken by
    // descending `num`; missing or unparsable values count as 0 and sink to the end.
    val sortedSeries = remember(series, sortKey) {
        when (sortKey) {
            "title" -> series.sortedBy { it.name.orEmpty().lowercase() }
            "rating" -> series.sortedWith(
                compareByDescending<Series> { it.rating.toSortableRating() }
                    .thenBy { it.name.orEmpty().lowercase() }
            )
            else -> series.sortedWith(
                compareByDescending<Series> { it.lastModified.toSortableTimestamp() }
                    .thenByDescending { it.num ?: 0 }
            )
        }
    }
    // The query is trimmed before a case-insensitive substring match, so "  dark " matches "Dark
    // Waters". A blank query returns the sorted list unchanged.
    val visibleSeries = remember(sortedSeries, searchQuery) {
        val query = searchQuery.trim()
        if (query.isEmpty()) sortedSeries
        else sortedSeries.filter { it.name.orEmpty().contains(query, ignoreCase = true) }
    }

    // Re-runs whenever the category or the visible list changes; Compose cancels any preload still
    // running from the previous keys.
    LaunchedEffect(selectedCategory, visibleSeries) {
        PosterPreloader.preloadCurrentCategory(context, visibleSeries.map { it.cover })
    }
    // Active only while no detail is open and a callback exists; otherwise back presses go to
    // whatever handler sits beneath.
    BackHandler(enabled = !detailOpen && onBackPressed != null) { onBackPressed?.invoke() }
    LaunchedEffect(categories) {
        // With an empty list the current selection is left alone, and this return also keeps
        // `categories.first()` below from throwing.
        if (categories.isEmpty()) return@LaunchedEffect
        if (categories.none { it.categoryId == selectedCategory }) {
            // Prefers the category whose id is "-2" and falls back to the first entry. The caller
            // is notified so it can load that category's series, the same as a manual click.
            val target = categories.firstOrNull { it.categoryId == "-2" } ?: categories.first()
            selectedCategory = target.categoryId
            onCategoryClick(target.categoryId)
        }
    }

    if (!isMobile) {
        // Keyed on `selectedCategory`, so a category change resets focus to the first card.
        var focusedIndex by rememberSaveable(selectedCategory) { mutableIntStateOf(0) }
        LaunchedEffect(visibleSeries) {
            // Clamps focus when the list shrinks, for example index 12 with only 5 visible series
            // goes back to 0.
            if (focusedIndex !in visibleSeries.indices) focusedIndex = 0
        }
        // Search and sort changes reset focus to 0 because the same index would point at a
        // different series after re-filtering or re-ordering.
        TvMediaBrowser(
            title = "SÉRIES",
            emptyMessage = "Aucune série ne correspond à",
            searchLabel = "Rechercher une série",
            categories = categories,
            selectedCategory = selectedCategory,
            onCategoryClick = { category ->
                selectedCategory = category.categoryId
                onCategoryClick(category.categoryId)
            },
            items = visibleSeries,
            initialIndex = initialIndex,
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
            focusRequester = initialFocus,
            compactLandscape = compact,
            onOpenMenu = onOpenCategories,
            onBackPressed = onClose,
            onItemClick = { series ->
                if (!seriesOpening) {
                    // The flag is set before calling out, so a repeated click that arrives before
                    // recomposition is still ignored.
                    seriesOpening = true
                    onSeriesClick(series)
                }
            },
            itemContent = { series, selected ->
                SeriesItem(
                    series = series,
                    selected = selected,
                    resumeLabel = getResumeLabel(series.seriesId),
                )
            },
            detailContent = { series, modifier ->
                SeriesPreviewPanel(
                    series = series,
                    resumeLabel = series?.let { getResumeLabel(it.seriesId) },
                    modifier = modifier,
                )
            },
            totalCount = totalCount,
        )
        // Ends composition here so the mobile layout below is never built in TV mode.
        return
    }

    // A square screen counts as portrait, because width must be strictly greater than height.
    val mobileLandscape = configuration.screenWidthDp > configuration.screenHeightDp
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(if (mobileLandscape) 10.dp else 16.dp)
    ) {
        // Landscape puts title, search and sort on one row to save height; portrait stacks them
        // and adds a subtitle.
        if (mobileLandscape) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("SÉRIES", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Rechercher une série") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true
                )
                // Each press advances the cycle recent → title → rating → recent.
                OutlinedButton(onClick = { sortKey = nextMediaSort(sortKey) }) {
                    Text("Tri : ${mediaSortLabel(sortKey)}")
                }
            }
        } else {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "SÉRIES",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                OutlinedButton(onClick = { sortKey = nextMediaSort(sortKey) }) {
                    Text("Tri : ${mediaSortLabel(sortKey)}")
                }
            }
            Text(
                "Choisissez une série",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Rechercher une série") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true
            )
        }
        Spacer(Modifier.height(if (mobileLandscape) 6.dp else 8.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips use the same selection and notification path as the TV browser's category
            // handler.
            items(categories) { category ->
                OutlinedButton(onClick = {
                    selectedCategory = category.categoryId
                    onCategoryClick(category.categoryId)
                }) {
                    Text(category.categoryName)
                }
            }
        }
        Spacer(Modifier.height(if (mobileLandscape) 8.dp else 12.dp))
        // Shown both when the category has no series and when the search filters them all out.
        if (visibleSeries.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("Aucune série trouvée")
            }
        } else {
            // Column count is `(width + 12) / (132 + 12)`, rounded down with a minimum of 1. For
            // example, 368 dp of content width gives 380 / 144, so 2 columns. `weight(1f)` gives
            // the grid the height left below the header.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(132.dp),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // Adding the index keeps keys unique even if one `seriesId` appears twice, but
                // keys change whenever the order changes.
                itemsIndexed(
                    visibleSeries,
                    key = { index, series -> "${series.seriesId}:$index" }
                ) { _, series ->
                    SeriesItem(series = series, onClick = {
                        if (!seriesOpening) {
                            seriesOpening = true
                            onSeriesClick(series)
                        }
                    })
                }
            }
        }
    }
}

/**
 * Null or non-numeric timestamps become 0, so those series come last in the descending "recent"
 * sort.
 */
private fun String?.toSortableTimestamp(): Long = this?.toLongOrNull() ?: 0L

/**
 * Accepts a decimal comma, so "7,5" becomes 7.5; null or unparsable text becomes 0.0 and sorts
 * last.
 */
private fun String?.toSortableRating(): Double =
    this?.replace(',', '.')?.toDoubleOrNull() ?: 0.0

private fun nextMediaSort(current: String): String = when (current) {
    "recent" -> "title"
    "title" -> "rating"
    else -> "recent"
}

/**
 * Falls back to "Récent" for any key that is not "title" or "rating", matching the sort's default
 * branch.
 */
private fun mediaSortLabel(current: String): String = when (current) {
    "title" -> "A–Z"
    "rating" -> "Note"
    else -> "Récent"
}

/**
 * Card for one series. A non-null `selected` means the TV browser drives the highlight; when it is
 * null, the card tracks its own focus. The focus listener and click handling are attached only
 * when `onClick` is given, so without `onClick`, `localFocused` stays false.
 */
@Composable
private fun SeriesItem(
    series: Series,
    modifier: Modifier = Modifier,
    resumeLabel: String? = null,
    selected: Boolean? = null,
    onClick: (() -> Unit)? = null,
) {
    var localFocused by remember { mutableStateOf(false) }
    val activeFocus = selected ?: localFocused
    Column(
        modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier
                        .onFocusChanged { localFocused = it.isFocused }
                        .focusGlow(activeFocus)
                        .clickable(onClick = onClick)
                } else Modifier.focusGlow(activeFocus)
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The resume badge, when present, sits at the poster's bottom-left corner.
        MediaPoster(series.cover, series.name, series.rating, activeFocus) {
            resumeLabel?.let { label ->
                Surface(
                    modifier = Modifier.align(Alignment.BottomStart).padding(5.dp),
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(4.dp)
                ) {
                    Text(
                        label,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color(0xFF04121B),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            mediaCleanTitle(series.name),
            color = if (activeFocus) MaterialTheme.colorScheme.primary else Color.White,
            fontWeight = if (activeFocus) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
        // Shows the resume text, otherwise a non-blank genre, otherwise a single space so every
        // card keeps the same two-line height.
        Text(
            resumeLabel?.let { "à reprendre · $it" }
                ?: series.genre?.takeIf { it.isNotBlank() } ?: " ",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Detail side panel for the TV browser. With a null series it shows only a hint; otherwise it
 * shows the poster, badges, resume line, genre and synopsis.
 */
@Composable
private fun SeriesPreviewPanel(
    series: Series?,
    resumeLabel: String?,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        color = surfaceDark,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, panelBorder)
    ) {
        if (series == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text(
                    "Parcourez la grille pour voir le détail d'une série",
                    modifier = Modifier.padding(20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Leaves the Surface content lambda early, so none of the detail layout below is
            // composed.
            return@Surface
        }
        // Each derived label is recomputed only when its source field changes, not on every focus
        // move.
        val quality = remember(series.name) { mediaQualityTag(series.name) }
        val rating = remember(series.rating) { mediaRatingLabel(series.rating) }
        // Takes the first four characters only if there are four, so "2019-05-01" gives "2019" and
        // "99" gives no year; the characters are not checked to be digits.
        val year = remember(series.releaseDate) {
            series.releaseDate?.take(4)?.takeIf { it.length == 4 }
        }
        Column(Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            ) {
                GlideImage(
                    imageModel = { series.cover },
                    imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                    modifier = Modifier.fillMaxSize()
                )
                // Transparent down to 55% of the poster height, then fading to the panel colour,
                // so the poster blends into the text area below.
                Box(
                    Modifier.matchParentSize().background(
                        Brush.verticalGradient(
                            0.55f to Color.Transparent,
                            1.00f to surfaceDark
                        )
                    )
                )
            }
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    mediaCleanTitle(series.name),
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each badge appears only when its value exists, so the row can be empty.
                    year?.let { MediaBadge(it, MaterialTheme.colorScheme.onSurface) }
                    quality?.let { MediaBadge(it, MaterialTheme.colorScheme.primary) }
                    rating?.let { MediaBadge("★ $it", Color(0xFFFFC229)) }
                }
                resumeLabel?.let {
                    Text(
                        "Reprendre $it",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                series.genre?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // Shows at most eight lines, and uses a fixed message when the plot is null or
                // blank.
                Text(
                    series.plot?.takeIf { it.isNotBlank() } ?: "Pas de synopsis fourni par le panneau.",
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
