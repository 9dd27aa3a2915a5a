/*
 * Building blocks for the TV home screen. tvContinueHistory narrows watch history to resumable
 * entries. liveCategoryIcon picks an icon from keywords in a category name, and
 * liveCategoryIconColor derives a colour from that icon. CategoryShelf and ShelfSection lay out
 * titled horizontal rows, and ShelfCard draws one poster with a focus border.
 * ContinueWatchingDialog lists resumable entries with a button that resumes the focused one.
 * ShelfSection and ContinueWatchingDialog each keep a focused-card index in int state, which their
 * cards or the confirm button read.
 */
package app.zaldebex.player.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/** Entries worth resuming on TV: a saved position (finished ones are stored at 0), newest first, one per URL. */
fun List<WatchHistoryItem>.tvContinueHistory(): List<WatchHistoryItem> =
    filter { it.positionMs > 0 }
        .sortedByDescending { it.updatedAt }
        .distinctBy { it.url }

/**
 * Matches keywords against the lower-cased name in branch order, so the first hit wins: "Sport
 * Info" gets the sports icon, not the news one. Matching is by substring, so "cin" also hits
 * "cinéma", and a name with no keyword gets the TV icon.
 */
fun liveCategoryIcon(name: String): ImageVector {
    val n = name.lowercase()
    return when {
        "sport" in n || "foot" in n -> Icons.Filled.SportsSoccer
        "film" in n || "cin" in n || "movie" in n -> Icons.Filled.Movie
        "enfant" in n || "kids" in n || "jeunesse" in n -> Icons.Filled.ChildCare
        "info" in n || "news" in n -> Icons.Filled.Newspaper
        "musi" in n -> Icons.Filled.MusicNote
        "docu" in n || "découverte" in n -> Icons.Filled.Public
        "afri" in n || "arab" in n || "world" in n || "monde" in n -> Icons.Filled.Language
        else -> Icons.Filled.Tv
    }
}

/**
 * Derives the colour from liveCategoryIcon, so it follows the icon chosen for the same name; the
 * TV icon falls to the else colour.
 */
fun liveCategoryIconColor(name: String): Color = when (liveCategoryIcon(name)) {
    Icons.Filled.SportsSoccer -> Color(0xFF3DDC84)
    Icons.Filled.Movie -> Color(0xFFFF4D55)
    Icons.Filled.ChildCare -> Color(0xFFFFC229)
    Icons.Filled.Newspaper -> Color(0xFF4FA3FF)
    Icons.Filled.MusicNote -> Color(0xFFC77DFF)
    Icons.Filled.Public -> Color(0xFF42D6A4)
    Icons.Filled.Language -> Color(0xFFFF9F43)
    else -> Color(0xFF20D9E7)
}

/**
 * One card per category; each CategoryShelfItem receives the category, its index, categoryUsage,
 * onClick and the card width.
 */
@Composable
fun CategoryShelf(
    categories: List<Category>,
    title: String,
    compact: Boolean = false,
    categoryUsage: Map<String, Int> = emptyMap(),
    onClick: (String) -> Unit,
) {
    // compact shrinks cards from 200 dp to 150 dp.
    val cardWidth = if (compact) 150.dp else 200.dp
    Column {
        ShelfTitle(title)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The key lambda joins position and id, e.g. index 2 with id "7" gives "2:7", so
            // repeated category ids still produce distinct keys.
            items(
                count = categories.size,
                key = CategoryShelfItemKey({ index, category -> "$index:${category.categoryId}" }, categories),
                contentType = CategoryShelfContentType(categories)
            ) { index ->
                CategoryShelfItem(categories[index], index, categoryUsage, onClick, cardWidth)
            }
        }
    }
}

/**
 * Row of cards built from ShelfItem values; it reports the clicked card by index, and its cards
 * show no action button or resume hint.
 */
@Composable
fun ShelfSection(
    title: String,
    items: List<ShelfItem>,
    fitImage: Boolean = false,
    landscape: Boolean = false,
    focusToLeftOnFirst: Boolean = false,
    onClick: (Int) -> Unit,
) {
    // -1 means no card in this row has focus.
    val focusedIndex = remember { mutableIntStateOf(-1) }
    Column {
        ShelfTitle(title)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Gaining focus stores the card's index. Losing it clears the state only if the state
            // still holds this index, so a loss reported after the next card has gained focus
            // doesn't erase the newer index.
            items(items.size) { index ->
                ShelfCard(
                    item = items[index],
                    isFocused = focusedIndex.intValue == index,
                    isFirst = index == 0,
                    showActions = false,
                    showProgress = false,
                    focusRequester = null,
                    onFocus = { focused ->
                        if (focused) focusedIndex.intValue = index
                        else if (focusedIndex.intValue == index) focusedIndex.intValue = -1
                    },
                    onClick = { onClick(index) },
                    landscape = landscape,
                    fitImage = fitImage
                )
            }
        }
    }
}

/** One poster card. [showActions] adds the REGARDER button under the focused card, [showProgress] the resume hint. */
@Composable
fun ShelfCard(
    item: ShelfItem,
    isFocused: Boolean,
    isFirst: Boolean,
    showActions: Boolean,
    showProgress: Boolean,
    focusRequester: FocusRequester?,
    onFocus: (Boolean) -> Unit,
    onClick: () -> Unit,
    landscape: Boolean = true,
    fitImage: Boolean = false,
) {
    // Landscape cards are 240 dp wide at 16:9, portrait ones 150 dp at 2:3.
    val width = if (landscape) 240.dp else 150.dp
    Column(Modifier.width(width)) {
        // focusRequester and onFocusChanged come before clickable because they act on the focus
        // target that clickable adds after them. While focused, the border widens from 1 dp to 3
        // dp and takes the primary colour.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (landscape) 16f / 9f else 2f / 3f)
                .clip(RoundedCornerShape(12.dp))
                .background(SurfaceDark)
                .border(
                    width = if (isFocused) 3.dp else 1.dp,
                    color = if (isFocused) MaterialTheme.colorScheme.primary else PanelBorder,
                    shape = RoundedCornerShape(12.dp)
                )
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { onFocus(it.isFocused) }
                .clickable(onClick = onClick)
        ) {
            // A blank imageUrl leaves only the dark background. With fitImage the whole image is
            // shown inside a 10 dp inset; otherwise it is cropped to fill the card.
            if (item.imageUrl.isNotBlank()) {
                GlideImage(
                    imageModel = { item.imageUrl },
                    modifier = Modifier.fillMaxSize().padding(if (fitImage) 10.dp else 0.dp),
                    imageOptions = ImageOptions(contentScale = if (fitImage) ContentScale.Fit else ContentScale.Crop)
                )
            }
        }
        // The title turns white while focused and is cut to one line.
        Text(
            item.title,
            modifier = Modifier.padding(top = 6.dp),
            color = if (isFocused) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The resume hint is a fixed label; no position value is shown.
        if (showProgress) {
            Text("Reprendre la lecture", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
        // The action button needs both showActions and focus, and it runs the same onClick as the
        // card.
        if (showActions && isFocused) {
            Button(onClick = onClick, content = ComposableSingletonsZaldebexTvHomeScreen.lambda_971657471)
        }
    }
}

/** The resumable entries in a row of cards: OK on a card or REGARDER resumes it, FERMER closes. */
@Composable
fun ContinueWatchingDialog(
    items: List<WatchHistoryItem>,
    onDismiss: () -> Unit,
    onResume: (WatchHistoryItem) -> Unit,
) {
    // Starts at 0, so the confirm button resumes the first entry even before focus moves.
    val focusedIndex = remember { mutableIntStateOf(0) }
    val firstFocusRequester = remember { FocusRequester() }
    // Keyed on Unit, so it runs once; the one-frame wait lets the first card's requester attach
    // before focus is requested.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        firstFocusRequester.requestFocusSafely()
    }
    // Built once per composition and called for each row index, sharing the first card's requester
    // and the focused index with the rows.
    val itemContent = ContinueWatchingItemContent(items, false, firstFocusRequester, onResume, focusedIndex)
    // Confirm is disabled for an empty list and uses getOrNull, so an index past the end resumes
    // nothing; the dismiss button and a dismiss request both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Continuer à regarder") },
        text = {
            if (items.isEmpty()) {
                Text("Aucune lecture à reprendre")
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(items.size, contentType = ContinueWatchingContentTypeLambda(items)) { index ->
                        itemContent(this, index)
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { items.getOrNull(focusedIndex.intValue)?.let { ResumeClickAction(onResume, it)() } },
                enabled = items.isNotEmpty(),
                content = ComposableSingletonsMainMenuScreen.lambda_6571824
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsMainMenuScreen.lambda_638646305) }
    )
}

/**
 * The 32 dp start padding matches the rows' horizontal content padding, so the title lines up with
 * the first card.
 */
@Composable
private fun ShelfTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 32.dp, bottom = 8.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge
    )
}
