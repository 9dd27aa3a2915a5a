/*
 * Draws one continue-watching entry: the item at index i, cast to WatchHistoryItem, becomes a
 * ShelfCard whose focus highlight comes from the shared focusedIndex.
 */
package app.zaldebex.player.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import app.zaldebex.player.data.local.WatchHistoryItem

class ContinueWatchingItemContent(
    private val items: List<Any?>,
    private val isMobile: Boolean,
    private val firstFocusRequester: FocusRequester?,
    private val onResumeClick: (WatchHistoryItem) -> Unit,
    private val focusedIndex: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            // A non-WatchHistoryItem entry throws ClassCastException here.
            val watchItem = items[i] as WatchHistoryItem
            // A null imageUrl becomes an empty string, since ShelfItem requires a non-null URL.
            val item = ShelfItem(
                title = watchItem.title,
                imageUrl = watchItem.imageUrl ?: ""
            )
            val isFocused = focusedIndex.intValue == i
            // Only index 0 on non-mobile gets firstFocusRequester; gaining focus writes i into
            // focusedIndex, so at most one card is highlighted; remember keeps each callback until
            // its keys change.
            ShelfCard(
                item = item,
                isFocused = isFocused,
                isFirst = true,
                showActions = false,
                showProgress = true,
                focusRequester = if (!isMobile && i == 0) firstFocusRequester else null,
                onFocus = remember(i) { { focused: Boolean -> if (focused) focusedIndex.intValue = i } },
                onClick = remember(onResumeClick, watchItem) { { onResumeClick(watchItem) } }
            )
    }
}
