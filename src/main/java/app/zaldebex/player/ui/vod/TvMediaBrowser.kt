package app.zaldebex.player.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.theme.focusGlow

/**
 * TV browser shared by films and series: category rail (row 0 is the search), sort row, poster
 * grid driven by a cursor, and a detail panel for the entry under the cursor.
 */
@Composable
fun <T> TvMediaBrowser(
    title: String,
    emptyMessage: String,
    searchLabel: String,
    categories: List<Category>,
    selectedCategory: String?,
    onCategoryClick: (Category) -> Unit,
    items: List<T>,
    initialIndex: Int?,
    focusedIndex: Int,
    onFocusedIndexChange: (Int) -> Unit,
    search: String,
    onSearchChange: (String) -> Unit,
    sortKey: String,
    onSortChange: (String) -> Unit,
    focusRequester: FocusRequester,
    compactLandscape: Boolean,
    onOpenMenu: () -> Unit,
    onBackPressed: () -> Unit,
    onItemClick: (T) -> Unit,
    itemContent: @Composable (T, Boolean) -> Unit,
    detailContent: @Composable (T?, Modifier) -> Unit,
    totalCount: Int? = null,
) {
    val railFocusRequester = remember { FocusRequester() }
    val sortFocusRequester = remember { FocusRequester() }
    val searchFocusRequester = remember { FocusRequester() }
    val railLatch = remember { ConfirmLatch() }
    val sortLatch = remember { ConfirmLatch() }
    val gridLatch = remember { ConfirmLatch() }
    val railCursor = remember { mutableIntStateOf(0) }
    val sortCursor = remember(sortKey) {
        mutableIntStateOf(SortOptions.indexOfFirst { it.first == sortKey }.coerceAtLeast(0))
    }
    var railFocused by remember { mutableStateOf(false) }
    var sortFocused by remember { mutableStateOf(false) }
    var gridFocused by remember { mutableStateOf(false) }
    val columns = if (compactLandscape) 3 else 4
    val railState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    val cursor = focusedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))

    LaunchedEffect(initialIndex) {
        initialIndex?.let { onFocusedIndexChange(it) }
    }
    LaunchedEffect(Unit) {
        withFrameNanos { }
        focusRequester.requestFocusSafely()
    }
    LaunchedEffect(railCursor.intValue, categories.size) {
        if (categories.isNotEmpty() || railCursor.intValue == 0) railState.keepVisible(railCursor.intValue)
    }
    LaunchedEffect(cursor, items.size) {
        if (items.isEmpty()) return@LaunchedEffect
        val visible = gridState.layoutInfo.visibleItemsInfo
        val first = visible.firstOrNull()?.index ?: 0
        val last = visible.lastOrNull()?.index ?: 0
        if (cursor < first) gridState.scrollToItem(cursor - cursor % columns)
        else if (cursor > last - columns) gridState.scrollToItem((cursor - cursor % columns - columns).coerceAtLeast(0))
    }

    val activateRail: (Int) -> Unit = { index ->
        if (index == 0) {
            searchFocusRequester.requestFocusSafely()
        } else {
            categories.getOrNull(index - 1)?.let(onCategoryClick)
            focusRequester.requestFocusSafely()
        }
    }

    Row(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp)
    ) {
        Column(
            Modifier
                .width(if (compactLandscape) 180.dp else 200.dp)
                .fillMaxHeight()
        ) {
            Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                totalCount?.let { "$it titres" } ?: " ",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            OutlinedTextField(
                value = search,
                onValueChange = onSearchChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .focusRequester(searchFocusRequester)
                    .focusGlow(railFocused && railCursor.intValue == 0),
                label = { Text(searchLabel) },
                singleLine = true
            )
            LazyColumn(
                state = railState,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(railFocusRequester)
                    .onFocusChanged {
                        if (it.isFocused && !railFocused) {
                            railCursor.intValue = categories.indexOfFirst { c -> c.categoryId == selectedCategory } + 1
                        }
                        railFocused = it.isFocused
                    }
                    .onKeyEvent(
                        RailKeyHandler(
                            railLatch, categories, onCategoryClick, focusRequester, onOpenMenu,
                            activateRail, railCursor, selectedCategory
                        )
                    )
                    .focusable(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(categories.size) { i ->
                    val category = categories[i]
                    val selected = category.categoryId == selectedCategory
                    val highlighted = railFocused && railCursor.intValue == i + 1
                    Text(
                        category.categoryName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusGlow(highlighted)
                            .background(
                                if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            )
                            .onTap {
                                railCursor.intValue = i + 1
                                onCategoryClick(category)
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (selected || highlighted) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(horizontal = 16.dp)
        ) {
            Row(
                Modifier
                    .focusRequester(sortFocusRequester)
                    .onFocusChanged { sortFocused = it.isFocused }
                    .onKeyEvent(SortKeyHandler(sortLatch, railFocusRequester, focusRequester, onSortChange, sortCursor))
                    .focusable()
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Tri :", color = MaterialTheme.colorScheme.onSurfaceVariant)
                SortOptions.forEachIndexed { index, (key, label) ->
                    val active = key == sortKey
                    Text(
                        label,
                        modifier = Modifier
                            .focusGlow(sortFocused && sortCursor.intValue == index)
                            .background(
                                if (active) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            )
                            .onTap { onSortChange(key) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (active) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
            Box(
                Modifier
                    .fillMaxSize()
                    .focusRequester(focusRequester)
                    .onFocusChanged { gridFocused = it.isFocused }
                    .onKeyEvent(
                        GridKeyHandler(
                            gridLatch, items, columns, cursor, onFocusedIndexChange,
                            railFocusRequester, sortFocusRequester, onItemClick
                        )
                    )
                    .focusable()
            ) {
                if (items.isEmpty()) {
                    Text(
                        if (search.isNotBlank()) "$emptyMessage « ${search.trim()} »" else "Aucun contenu dans cette catégorie",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(bottom = 16.dp)
                    ) {
                        items(items.size) { index ->
                            val item = items[index]
                            Box(
                                Modifier.onTap {
                                    onFocusedIndexChange(index)
                                    onItemClick(item)
                                }
                            ) {
                                itemContent(item, gridFocused && index == cursor)
                            }
                        }
                    }
                }
            }
        }

        detailContent(
            items.getOrNull(cursor),
            Modifier
                .width(if (compactLandscape) 200.dp else 240.dp)
                .fillMaxHeight()
                .padding(bottom = 16.dp)
        )
    }
}
