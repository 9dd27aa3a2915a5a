package app.zaldebex.player.ui.channels

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.theme.focusGlow
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.onTap

@Composable
private fun LazyItemScope.CategoryItem(
    categoryIndex: Int,
    categories: List<Category>,
    selectedCategoryId: String?,
    panelFocused: MutableState<Boolean>,
    focusedCategoryIndex: MutableIntState,
    onCategorySelected: (Category) -> Unit,
    compactSidebar: Boolean,
) {
    val category = categories[categoryIndex]
    val selected = category.categoryId == selectedCategoryId
    val shape = RoundedCornerShape(9.dp)
    // A row shows the focus glow only while its panel holds focus, so the remembered index stays
    // highlighted-free when focus is in another panel yet survives for when it returns.
    val rowFocused = panelFocused.value && categoryIndex == focusedCategoryIndex.intValue
    val container = if (selected) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        Color.Transparent
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .focusGlow(rowFocused)
            .clip(shape)
            .onTap {
                // The focused index is set before the callback, so the glow follows a tapped row
                // even when tapping did not move keyboard focus.
                focusedCategoryIndex.intValue = categoryIndex
                onCategorySelected(category)
            },
        color = container,
        shape = shape,
        border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Text(
            text = category.categoryName,
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = if (compactSidebar) 10.dp else 14.dp,
            ),
            color = if (selected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            fontWeight = if (selected) {
                FontWeight.Bold
            } else {
                FontWeight.Medium
            },
            maxLines = if (compactSidebar) 2 else 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// When focus first enters the panel, its requester is remembered and onEnter runs;
// leaving the panel disarms the confirm latch.
private fun onPanelFocusChanged(
    requester: FocusRequester,
    onEnter: () -> Unit,
    latch: ConfirmLatch,
    panelFocused: MutableState<Boolean>,
    lastFocusRequester: MutableState<FocusRequester>,
    state: FocusState,
) {
    // Only the transition from unfocused to focused counts as entering, so focus moving between
    // children inside the panel does not re-run onEnter or overwrite the remembered requester.
    if (state.isFocused && !panelFocused.value) {
        lastFocusRequester.value = requester
        onEnter()
    }
    if (!state.isFocused) {
        // Any loss of focus disarms the latch, so a confirm that started in this panel cannot
        // complete after focus has moved elsewhere.
        latch.setArmed(false)
    }
    // Written last, because the entry check above must compare against the value from before this
    // event.
    panelFocused.value = state.isFocused
}

@Composable
internal fun ChannelsPanel(
    channels: List<LiveStream>,
    lazyListState: LazyListState,
    epgTitles: Map<String, EpgProgramme?>,
    onChannelSelected: (LiveStream) -> Unit,
    onFavoriteChannel: (LiveStream) -> Unit,
    compactList: Boolean,
    focusedChannelIndex: MutableIntState,
    channelsFocused: MutableState<Boolean>,
    channelFocusArmed: MutableState<Boolean>,
    channelFocusRequester: MutableState<FocusRequester>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
    ) {
        Text(
            text = "CHA\u00ceNES",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        // An empty list is always treated as still loading, so a source that truly has no channels
        // shows a spinner and never a message.
        if (channels.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else {
            // weight(1f) lets the list take the space left under the title instead of measuring
            // unbounded inside the Column.
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = Modifier.weight(1f),
                state = lazyListState,
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                itemsIndexed(
                    channels,
                    key = { _, channel -> channel.streamId },
                ) { channelIndex, channel ->
                    val favorite = channel.isFavorite
                    val airingTitle = epgTitles[channel.epgChannelId]?.title
                    // The compact list never shows the star; the full list shows it alone when
                    // nothing is airing, e.g. "★" or "★ News at 8".
                    val subtitle = if (compactList) {
                        airingTitle
                    } else if (favorite) {
                        if (airingTitle != null) "★ $airingTitle" else "★"
                    } else {
                        airingTitle
                    }
                    // Row focus is computed from the shared index rather than this item's own
                    // focus state, matching the category rows.
                    val rowFocused = channelsFocused.value && channelIndex == focusedChannelIndex.intValue
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusGlow(rowFocused)
                            .clip(MaterialTheme.shapes.medium)
                            .onTap(
                                onLongClickLabel = if (favorite) "Retirer des favoris"
                                else "Ajouter aux favoris",
                                onLongClick = { onFavoriteChannel(channel) },
                            ) {
                                // The index is stored before onChannelSelected so the highlight is
                                // already correct if the callback changes panel focus.
                                focusedChannelIndex.intValue = channelIndex
                                onChannelSelected(channel)
                            }
                            .onFocusChanged { state ->
                                if (state.isFocused && !channelFocusArmed.value) {
                                    channelFocusArmed.value = true
                                    // The first focus landing on any channel row, while disarmed,
                                    // is redirected to the stored requester, and arming first
                                    // stops the redirected focus event from redirecting again.
                                    // Until something clears channelFocusArmed, later row focus
                                    // changes are left alone.
                                    channelFocusRequester.value.requestFocus()
                                }
                            },
                        color = Color.Transparent,
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        Column(
                            modifier = Modifier.padding(
                                horizontal = 10.dp,
                                vertical = if (compactList) 8.dp else 12.dp,
                            ),
                        ) {
                            Text(
                                text = "${channelIndex + 1}. ${channel.name}",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (rowFocused) {
                                    FontWeight.SemiBold
                                } else {
                                    FontWeight.Medium
                                },
                                maxLines = if (compactList) 1 else 2,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (subtitle != null) {
                                Text(
                                    text = subtitle,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
