/*
 * Builds the TV home screen as one vertically scrolling list. At the top is a hero header with the
 * logo, utility buttons and destination buttons. Below it come shelves that appear only when their
 * data is non-empty. The caller supplies all data and every click callback. The screen itself
 * keeps only local UI state: whether the continue-watching dialog is open, a focus flag per
 * button, and a fallback focus requester. The first entry of latestMovies also serves as the
 * hero's featured movie, and its poster is drawn behind a gradient only when art is enabled and an
 * icon URL exists.
 */
package app.zaldebex.player.ui.main

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/**
 * Every list, flag and map comes from the caller, and each click is forwarded to a callback rather
 * than handled here. Shelf callbacks receive an index, which is mapped back into the same list
 * that built the shelf items, so the two stay aligned.
 */
@Composable
fun ZaldebexTvHomeScreen(
    categories: List<Category>,
    topChannels: List<LiveStream>,
    onStreamClick: (LiveStream) -> Unit,
    watchHistory: List<WatchHistoryItem>,
    topDocumentaries: List<Movie>,
    latestMovies: List<Movie>,
    showHeroArt: Boolean,
    hasWatchHistory: Boolean,
    showTopDocumentaries: Boolean,
    liveCategoryUsage: Map<String, Int>,
    liveCategoryRecency: Map<String, Long>,
    showLatestMovies: Boolean,
    onCategoryClick: (String) -> Unit,
    onLiveClick: () -> Unit,
    onFilmsClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onGuideClick: () -> Unit,
    onPlaylistsClick: () -> Unit,
    onSearchClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onSettingsClick: () -> Unit,
    isRefreshing: Boolean,
    onMovieClick: (Movie) -> Unit,
    onResumeClick: (WatchHistoryItem) -> Unit,
    directChannels: List<DirectChannel> = emptyList(),
    onDirectChannelClick: (DirectChannel) -> Unit = {},
    heroBadge: String? = null,
    firstFocusRequester: FocusRequester?,
    favorites: List<FavoriteChannel> = emptyList(),
    onFavoriteClick: (FavoriteChannel) -> Unit = {}
) {
    // Dialog visibility is held here rather than by the caller. It opens from the hero's history
    // button and closes on dismiss or just before a resume is forwarded.
    val showContinueDialog = remember { mutableStateOf(false) }
    // Recomputed only when watchHistory changes, and capped at five entries. The same list feeds
    // the dialog and decides whether the history button is enabled.
    val continueItems = remember(watchHistory) {
        watchHistory.tvContinueHistory().take(5)
    }
    // Null when latestMovies is empty. In that case the hero art is suppressed and the play action
    // does nothing.
    val featuredMovie = latestMovies.firstOrNull()

    if (showContinueDialog.value) {
        // The flag is cleared before onResumeClick runs, so the dialog is already closing when the
        // caller acts on the chosen item.
        ContinueWatchingDialog(
            items = continueItems,
            onDismiss = { showContinueDialog.value = false },
            onResume = {
                showContinueDialog.value = false
                onResumeClick(it)
            }
        )
    }

    // Groupes live sans doublons, triés par consultation la plus récente, puis par nom.
    val tvHomeGroupCount = 8
    // A category with no recency entry counts as 0L, so it falls below any recorded one. Ties,
    // including all unrecorded categories, use case-insensitive name order. Example: with recency
    // {A=500} and categories b, A, C, the result is A, b, C. Only the first eight are kept, and
    // distinctBy keeps the first occurrence of a repeated id.
    val sortedCategories = remember(categories, liveCategoryRecency) {
        categories
            .distinctBy { it.categoryId }
            .sortedWith(
                compareByDescending<Category> { liveCategoryRecency[it.categoryId] ?: 0L }
                    .thenBy { it.categoryName.lowercase() }
            )
            .take(tvHomeGroupCount)
    }

    // Shelf order is fixed: hero, live channels, favorites, direct channels, documentaries, live
    // groups, recent movies. Each shelf after the hero is added only when its condition holds, so
    // no empty header appears.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        contentPadding = PaddingValues(bottom = 36.dp)
    ) {
        item {
            // showHeroArt is narrowed by a featured movie being present, so the tall layout is
            // never reserved for a missing movie. The continue button needs both the caller's flag
            // and at least one continue item.
            ZaldebexHomeHero(
                movie = featuredMovie,
                showHeroArt = showHeroArt && featuredMovie != null,
                onPlay = { featuredMovie?.let(onMovieClick) },
                onLiveClick = onLiveClick,
                onFilmsClick = onFilmsClick,
                onSeriesClick = onSeriesClick,
                onGuideClick = onGuideClick,
                onPlaylistsClick = onPlaylistsClick,
                onSearchClick = onSearchClick,
                onRefreshClick = onRefreshClick,
                onSettingsClick = onSettingsClick,
                onContinueClick = { showContinueDialog.value = true },
                hasContinueWatching = hasWatchHistory && continueItems.isNotEmpty(),
                isRefreshing = isRefreshing,
                heroBadge = heroBadge,
                requester = firstFocusRequester
            )
        }

        // Only the first six of these channels are shown; the limit is applied inside
        // TopChannelsShelf.
        if (topChannels.isNotEmpty()) {
            item {
                TopChannelsShelf(
                    list = topChannels,
                    onStreamClick = onStreamClick
                )
            }
        }

        if (favorites.isNotEmpty()) {
            item {
                // The click lambda receives a position in the mapped list and reads the matching
                // favorite back from favorites.
                ShelfSection(
                    title = "CHAÎNES FAVORITES",
                    items = favorites.map { ShelfItem(it.name, it.icon.orEmpty()) },
                    fitImage = true,
                    focusToLeftOnFirst = true,
                    onClick = { onFavoriteClick(favorites[it]) }
                )
            }
        }

        if (directChannels.isNotEmpty()) {
            item {
                ShelfSection(
                    title = "TV5MONDE EN DIRECT",
                    items = directChannels.map { ShelfItem(it.title, it.imageUrl) },
                    fitImage = true,
                    focusToLeftOnFirst = true,
                    onClick = { onDirectChannelClick(directChannels[it]) }
                )
            }
        }

        // Shown only when the caller's flag is set and the list is non-empty. A null movie name is
        // replaced with a fallback title.
        if (showTopDocumentaries && topDocumentaries.isNotEmpty()) {
            item {
                ShelfSection(
                    title = "TOP DOCUMENTAIRES FR",
                    items = topDocumentaries.map { ShelfItem(it.name ?: "À découvrir", it.streamIcon.orEmpty()) },
                    landscape = true,
                    focusToLeftOnFirst = true,
                    onClick = { onMovieClick(topDocumentaries[it]) }
                )
            }
        }

        // sortedCategories is already de-duplicated, ordered and capped. The usage map is passed
        // through to the shelf and plays no part in the ordering here.
        if (sortedCategories.isNotEmpty()) {
            item {
                CategoryShelf(
                    sortedCategories,
                    title = "GROUPES LIVE TV RÉCENTS",
                    compact = true,
                    categoryUsage = liveCategoryUsage,
                    onClick = onCategoryClick
                )
            }
        }

        // This list also supplies the hero's featured movie, so its first entry can appear both in
        // the hero and on this shelf.
        if (showLatestMovies && latestMovies.isNotEmpty()) {
            item {
                ShelfSection(
                    title = "FILMS RÉCENTS",
                    items = latestMovies.map { ShelfItem(it.name ?: "À découvrir", it.streamIcon.orEmpty()) },
                    landscape = true,
                    focusToLeftOnFirst = true,
                    onClick = { onMovieClick(latestMovies[it]) }
                )
            }
        }
    }
}

/**
 * Draws the header as layered children of one Box: an optional poster, a gradient over it, and
 * then the logo row, utility buttons and destination row, each aligned to a corner. Height is
 * 330dp with art and 190dp without. Only the tall layout has room for the title and play button.
 */
@Composable
private fun ZaldebexHomeHero(
    movie: Movie?,
    showHeroArt: Boolean,
    onPlay: () -> Unit,
    onLiveClick: () -> Unit,
    onFilmsClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onGuideClick: () -> Unit,
    onPlaylistsClick: () -> Unit,
    onSearchClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onContinueClick: () -> Unit,
    hasContinueWatching: Boolean,
    isRefreshing: Boolean,
    heroBadge: String?,
    requester: FocusRequester?
) {
    // The caller's requester is used when one is given; otherwise a local one is kept across
    // recompositions. Either way it is attached only to the first destination button, and the
    // effect reruns only when the requester instance changes.
    val activeFocusRequester = requester ?: remember { FocusRequester() }
    // Rebuilt only when one of these five callbacks changes identity. Search, refresh and settings
    // go to the utility buttons instead.
    val destinations = remember(onLiveClick, onFilmsClick, onSeriesClick, onGuideClick, onPlaylistsClick) {
        listOf(
            HomeDestination("DIRECT", Icons.Filled.Tv, onLiveClick),
            HomeDestination("FILMS", Icons.Filled.Movie, onFilmsClick),
            HomeDestination("SÉRIES", Icons.Filled.VideoLibrary, onSeriesClick),
            HomeDestination("RATTRAPAGE", Icons.Filled.CalendarMonth, onGuideClick),
            HomeDestination("LISTES", Icons.Filled.PlaylistPlay, onPlaylistsClick)
        )
    }
    // Focus initial sur le premier bouton de destination.
    LaunchedEffect(activeFocusRequester) { activeFocusRequester.requestFocusSafely() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (showHeroArt) 330.dp else 190.dp)
            .background(SurfaceDark)
    ) {
        // Needs both the art flag and a non-blank icon URL. With the flag set but no URL, the tall
        // layout still shows the title and play button over the plain surface.
        if (showHeroArt && !movie?.streamIcon.isNullOrBlank()) {
            GlideImage(
                imageModel = { movie?.streamIcon },
                modifier = Modifier.fillMaxSize(),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop)
            )
        }
        // Opaque at the left edge, where the logo and buttons sit. With art shown it fades to 0.12
        // alpha on the right so the poster stays visible; without art it fades only to 0.7.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            MaterialTheme.colorScheme.background,
                            MaterialTheme.colorScheme.background.copy(alpha = 0.9f),
                            MaterialTheme.colorScheme.background.copy(alpha = if (showHeroArt) 0.12f else 0.7f)
                        )
                    )
                )
        )

        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 40.dp, top = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed 300x82dp box with Fit scaling, so the logo keeps its own aspect ratio inside
            // it.
            Image(
                painter = painterResource(id = app.zaldebex.player.R.drawable.zaldebex_logo_uhd),
                contentDescription = "ZALDEBEX",
                modifier = Modifier
                    .width(300.dp)
                    .height(82.dp),
                contentScale = ContentScale.Fit
            )
            // The badge appears only for non-blank text, with a 10dp gap after the logo.
            if (!heroBadge.isNullOrBlank()) {
                Spacer(modifier = Modifier.width(10.dp))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.55f))
                ) {
                    Text(
                        text = heroBadge,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }

        // The continue button is dimmed and unclickable when there is nothing to resume. The
        // refresh button shows a spinner and ignores clicks while isRefreshing is true.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 24.dp, end = 38.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            HomeUtilityButton(
                vector = Icons.Filled.Search,
                label = "Recherche",
                onClick = onSearchClick
            )
            HomeUtilityButton(
                vector = Icons.Filled.Refresh,
                label = "Actualiser",
                onClick = onRefreshClick,
                loading = isRefreshing
            )
            HomeUtilityButton(
                vector = Icons.Filled.History,
                label = "Continuer à regarder",
                onClick = onContinueClick,
                active = hasContinueWatching
            )
            HomeUtilityButton(
                vector = Icons.Filled.PlaylistPlay,
                label = "Listes",
                onClick = onPlaylistsClick
            )
            HomeUtilityButton(
                vector = Icons.Filled.Settings,
                label = "Réglages",
                onClick = onSettingsClick
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 44.dp, bottom = 20.dp)
        ) {
            // The title and play button exist only in the tall art layout; the destination row
            // below is always shown.
            if (showHeroArt) {
                Text(
                    text = movie?.name ?: "À découvrir",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(520.dp)
                )
                Spacer(Modifier.height(12.dp))
                Button(onClick = onPlay) { Text("Lancer la lecture") }
                Spacer(Modifier.height(12.dp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only the button at index 0 receives the requester; the other four get null and
                // attach none.
                destinations.forEachIndexed { index, destination ->
                    HomeDestinationButton(
                        destination = destination,
                        requester = if (index == 0) activeFocusRequester else null
                    )
                }
            }
        }
    }
}

/**
 * Pill-shaped destination button whose colours follow its own focus state, which it tracks through
 * onFocusChanged.
 */
@Composable
private fun HomeDestinationButton(
    destination: HomeDestination,
    requester: FocusRequester?
) {
    var focused by remember { mutableStateOf(false) }
    val contentColor = if (focused) MaterialTheme.colorScheme.onPrimary else Color.White
    // Modifier order matters here. Background and border come before padding, so they cover the
    // whole pill. focusRequester and onFocusChanged come before clickable, whose focus target they
    // attach to and observe. The 23dp corner radius is half the 46dp height, which gives fully
    // round ends.
    Row(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(if (focused) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = 0.35f))
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) Color.White.copy(alpha = 0.9f) else PanelBorder,
                shape = RoundedCornerShape(23.dp)
            )
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = destination.onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = destination.icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = contentColor
        )
        Spacer(Modifier.width(8.dp))
        Text(destination.label, color = contentColor, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Circular 44dp icon button that is active and not loading by default. Clicks are enabled only
 * when active is true and loading is false, so a refresh in progress blocks further refresh
 * clicks.
 */
@Composable
private fun HomeUtilityButton(
    vector: ImageVector,
    label: String,
    onClick: () -> Unit,
    loading: Boolean = false,
    active: Boolean = true
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (focused) MaterialTheme.colorScheme.primaryContainer else Color.Black.copy(alpha = 0.3f))
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) MaterialTheme.colorScheme.primary else PanelBorder,
                shape = CircleShape
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = active && !loading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // While loading, the spinner replaces the icon, so the label is not exposed as a content
        // description until loading ends.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            // An inactive button still shows its icon, but at 35% opacity.
            Icon(
                imageVector = vector,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = if (active) Color.White else Color.White.copy(alpha = 0.35f)
            )
        }
    }
}

/**
 * Lays out up to six live channels as equal-width 16:9 cards in one row, each with a logo and a
 * name. When fewer channels are given, weighted spacers fill the empty slots so the cards keep the
 * same width.
 */
@Composable
private fun TopChannelsShelf(
    list: List<LiveStream>,
    onStreamClick: (LiveStream) -> Unit
) {
    Column(Modifier) {
        Text(
            "TV EN DIRECT",
            modifier = Modifier.padding(start = 32.dp, bottom = 8.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each card tracks its own focus to switch to a 3dp primary border and a white name.
            // The remember call sits inside the loop, so this state is tied to the card's position
            // in the row.
            list.take(TOP_CHANNEL_SLOTS).forEach { stream ->
                var focused by remember { mutableStateOf(false) }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { focused = it.isFocused }
                        .clickable { onStreamClick(stream) }
                ) {
                    // Carte 16:9 : logo en Fit dans le cadre, nom dessous.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(SurfaceDark)
                            .border(
                                width = if (focused) 3.dp else 1.dp,
                                color = if (focused) MaterialTheme.colorScheme.primary else PanelBorder,
                                shape = RoundedCornerShape(12.dp)
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Glide decodes the logo at up to 960px per side, fits it centered inside
                        // a 10dp inset, prefers ARGB_8888, and caches it on disk in all forms. A
                        // null or blank URL shows a centered Tv icon instead.
                        if (!stream.streamIcon.isNullOrBlank()) {
                            GlideImage(
                                imageModel = { stream.streamIcon },
                                modifier = Modifier.fillMaxSize().padding(10.dp),
                                requestOptions = {
                                    RequestOptions()
                                        .override(TOP_CHANNEL_LOGO_PX)
                                        .fitCenter()
                                        .format(DecodeFormat.PREFER_ARGB_8888)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                },
                                imageOptions = ImageOptions(contentScale = ContentScale.Fit)
                            )
                        } else {
                            Icon(
                                Icons.Filled.Tv,
                                contentDescription = null,
                                modifier = Modifier.align(Alignment.Center).size(46.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                    // The name is limited to one line with an ellipsis, so every card keeps the
                    // same height.
                    Text(
                        stream.name,
                        modifier = Modifier.padding(top = 6.dp),
                        color = if (focused) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Garde la grille stable quand une source renvoie moins de 6 chaînes.
            repeat(TOP_CHANNEL_SLOTS - list.size.coerceAtMost(TOP_CHANNEL_SLOTS)) {
                // Example: four channels give 6 - 4 = 2 spacers. Ten channels give 6 - 6 = 0,
                // because the count is capped before subtracting. Each spacer has weight 1f, the
                // same as a card.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Number of card slots in the live-channel row. It bounds both how many channels are taken and how
 * many spacers pad the row.
 */
private const val TOP_CHANNEL_SLOTS = 6

// Taille de décodage (px) des logos de chaînes.
private const val TOP_CHANNEL_LOGO_PX = 960
