/*
 * Builds the remote-driven live TV screen: a groups pane, a channel list, an optional details pane
 * and an action bar. Each pane is a focusable surface that moves its own cursor on D-pad keys and
 * hands focus to a neighbour at its edges. TvLiveBrowser keeps the cursors, pane-focus flags and
 * last focused requester in remembered state, and reports choices through caller callbacks such as
 * onGroupSelected, onChannelSettled and onOpenChannel. Key events pass a root preview handler
 * first, so digits, colour keys and the Guide key act before any pane sees them. The other
 * top-level functions are row composables, focus-change handlers and small accessors over the same
 * kinds of state holders.
 */
package app.zaldebex.player.ui.channels

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.shape.CircleShape
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.utils.ZaldebexEdition
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import app.zaldebex.player.ui.requestFocusSafely
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import app.zaldebex.player.ui.theme.focusGlow
import app.zaldebex.player.ui.vod.onTap
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.unit.sp
import app.zaldebex.player.ui.theme.FireRed
import androidx.compose.foundation.clickable
import androidx.compose.ui.layout.ContentScale
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/**
 * Data comes in from the caller: lists, EPG, favourite checks and URLs. Selections go back out
 * through callbacks. Only cursors, focus flags, typed digits and dialog state live inside this
 * composable.
 */
@Composable
fun TvLiveBrowser(
    streams: List<LiveStream>,
    groups: List<Category>,
    selectedCategoryId: String?,
    selectedStreamId: Int?,
    epgPrograms: List<EpgProgram>,
    currentEpgMap: Map<Int, EpgProgram>,
    totalChannels: Int?,
    compact: Boolean,
    groupsFocusRequester: FocusRequester,
    isFavorite: (Int) -> Boolean,
    onToggleFavorite: (LiveStream) -> Unit,
    onGroupSelected: (Category) -> Unit,
    onChannelSettled: (LiveStream) -> Unit,
    onOpenChannel: (LiveStream) -> Unit,
    onGuide: (LiveStream) -> Unit,
    onCatchup: (LiveStream) -> Unit,
    onRevealNavigation: () -> Unit,
    onHideNavigation: () -> Unit,
    previewUrlFor: (LiveStream) -> String,
    decodeEpgText: (String) -> String,
) {
    // These requesters belong to the channel, details and action panes. The groups requester is
    // supplied by the caller, so code outside this screen can also move focus into the groups
    // pane.
    val channelFocusRequester = remember { FocusRequester() }
    val detailsFocusRequester = remember { FocusRequester() }
    val actionFocusRequester = remember { FocusRequester() }
    val groupListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    val groupNavigationLatch = remember { ConfirmLatch() }
    val channelNavigationLatch = remember { ConfirmLatch() }
    val detailsNavigationLatch = remember { ConfirmLatch() }
    val actionLatch = remember { ConfirmLatch() }
    // Each flag is set from hasFocus in its pane's onFocusChanged. The flags choose the pane's
    // border colour and decide whether a row draws the focused highlight.
    var isGroupPaneFocused by remember { mutableStateOf(false) }
    var isChannelPaneFocused by remember { mutableStateOf(false) }
    var isDetailsPaneFocused by remember { mutableStateOf(false) }
    var isActionPaneFocused by remember { mutableStateOf(false) }
    // There is one cursor per pane. On pane entry, the group cursor resets to the active category,
    // the details cursor to 0, and the action cursor is clamped to the action list. The channel
    // cursor survives focus changes.
    var selectedGroupIndex by remember { mutableIntStateOf(0) }
    var selectedChannelIndex by remember { mutableIntStateOf(0) }
    var selectedDetailsIndex by remember { mutableIntStateOf(0) }
    var selectedActionIndex by remember { mutableIntStateOf(0) }
    // Every pane writes its own requester here when it gains focus. The dialog-dismiss path reads
    // it to send focus back to the pane that was active before the dialog opened.
    var lastFocusedRequester by remember { mutableStateOf(channelFocusRequester) }
    // The state object is kept next to its delegate so that openTypedChannel can write the same
    // flag that the local openChannel sets. The program-info flag, typed number and settled id
    // follow the same pattern.
    val openRequestedState = remember { mutableStateOf(false) }
    var openRequested by openRequestedState
    val showProgramInfoState = remember { mutableStateOf(false) }
    var showProgramInfo by showProgramInfoState
    // This is a counter rather than a flag. Each dialog dismissal increments it, which restarts
    // the effect keyed on it even when focus must return to the same pane twice in a row.
    var focusRestoreRequest by remember { mutableIntStateOf(0) }
    val channelNumberInputState = remember { mutableStateOf("") }
    var channelNumberInput by channelNumberInputState
    // Read on each composition. It switches list scrolling from animated to instant and changes
    // pane weights and row padding.
    val isLegacy5 = ZaldebexEdition.isLegacy5

    // Gives the position of the caller's selected category, or 0 when none matches. indexOfFirst
    // returns -1 for no match, which coerceAtLeast turns into 0. Example: ids [a, b, c] with "b"
    // selected give 1.
    val initialGroupIndex = groups.indexOfFirst { it.categoryId == selectedCategoryId }.coerceAtLeast(0)
    // getOrNull yields null when the list is empty or has shrunk below the cursor, so every use of
    // the selected channel must tolerate null.
    val selectedChannel = streams.getOrNull(selectedChannelIndex)
    // A null tvArchive counts as 0, so only a positive archive value offers catch-up.
    val selectedChannelCatchupAvailable = (selectedChannel?.tvArchive ?: 0) > 0
    // Rebuilt only when catch-up availability changes, giving five entries with an archive and
    // four without. Example: with an archive, Détails sits at index 4; without one, at index 3.
    // The action cursor is not shifted when the list shrinks; the Enter handler reads it with
    // getOrNull.
    val actionItems = remember(selectedChannelCatchupAvailable) {
        buildList {
            add(ACTION_FILTER)
            add(ACTION_GUIDE)
            if (selectedChannelCatchupAvailable) add(ACTION_CATCHUP)
            add(ACTION_FAVORITE)
            add(ACTION_INFO)
        }
    }

    // Holds the category key for which the channel cursor was last positioned. Its start value
    // differs from the orEmpty() key of an ordinary category id, so the first run that has streams
    // always positions the cursor.
    var resolvedSelectedCategoryId by remember { mutableStateOf("\u0000") }
    LaunchedEffect(streams, selectedCategoryId) {
        val categoryKey = selectedCategoryId.orEmpty()
        // An empty list defers positioning until the category's streams arrive. An already
        // resolved key is skipped, which keeps the cursor where the user left it when the same
        // category's list is refreshed.
        if (streams.isEmpty() || resolvedSelectedCategoryId == categoryKey) return@LaunchedEffect
        resolvedSelectedCategoryId = categoryKey
        // Puts the cursor on the caller's selected stream, or on the first row when that stream is
        // absent. Example: selectedStreamId 42 at position 3 gives cursor 3.
        selectedChannelIndex = streams.indexOfFirst { it.streamId == selectedStreamId }.coerceAtLeast(0)
    }
    // Id of the channel the caller was last told about. The details pane shows epgPrograms only
    // when this id equals the selected channel, so a list fetched for another channel is never
    // drawn against the current one.
    val settledStreamIdState = remember { mutableStateOf<Int?>(null) }
    var settledStreamId by settledStreamIdState
    // Gates the details preview: previewUrlFor is called only for the channel whose id is stored
    // here.
    var previewStreamId by remember { mutableStateOf<Int?>(null) }

    // Marks the channel as the one whose guide is loaded, then opens it.
    fun openChannel(channel: LiveStream) {
        // The settled id is written before the callbacks run, so the details pane treats the
        // opened channel's guide as current. onChannelSettled always fires before onOpenChannel.
        openRequested = true
        settledStreamId = channel.streamId
        onChannelSettled(channel)
        onOpenChannel(channel)
    }

    // Runs one entry of the action bar for the focused channel.
    fun runAction(action: String) {
        // The channel is captured once so every branch acts on the same one. Branches that need a
        // channel do nothing when none is selected.
        val channel = selectedChannel
        when (action) {
            // Skipped when there are no groups, so focus is never sent to a pane with no rows to
            // move through.
            ACTION_FILTER -> if (groups.isNotEmpty()) groupsFocusRequester.requestFocus()
            ACTION_GUIDE -> channel?.let(onGuide)
            ACTION_CATCHUP -> channel?.let(onCatchup)
            ACTION_FAVORITE -> channel?.let(onToggleFavorite)
            ACTION_INFO -> if (channel != null) showProgramInfo = true
        }
    }

    // Keyed on the stream id, not the index. It reruns when the cursor reaches another channel, or
    // when a refresh puts a different channel under the same index. It reports the channel to the
    // caller and makes it both the guide and the preview target.
    LaunchedEffect(selectedChannel?.streamId) {
        val channel = selectedChannel ?: return@LaunchedEffect
        onChannelSettled(channel)
        settledStreamId = channel.streamId
        previewStreamId = channel.streamId
    }

    // Runs once on first composition, so the screen opens with the channel list focused.
    LaunchedEffect(Unit) {
        channelFocusRequester.requestFocus()
    }
    // The initial 0 is skipped so focus is not moved at start-up; later values come only from
    // closing the program-info dialog.
    LaunchedEffect(focusRestoreRequest) {
        if (focusRestoreRequest > 0) lastFocusedRequester.requestFocus()
    }

    // Typed channel numbers open the matching channel of the list.
    LaunchedEffect(channelNumberInput, streams) {
        // Each new digit restarts the wait, so "1" then "2" opens the channel numbered 12.
        openTypedChannel(streams, channelNumberInputState, onChannelSettled, onOpenChannel, openRequestedState, settledStreamIdState)
    }

    // isGroupPaneFocused is a key because entering the pane resets the cursor to the active
    // category. The list then scrolls to that row even when the index value itself did not change.
    LaunchedEffect(selectedGroupIndex, isGroupPaneFocused, groups.size) {
        // coerceIn(0, lastIndex) throws IllegalArgumentException on an empty list, where lastIndex
        // is -1, hence the early return.
        if (groups.isEmpty()) return@LaunchedEffect
        val index = selectedGroupIndex.coerceIn(0, groups.lastIndex)
        // The clamp above covers a cursor left beyond a shrunken list. Example: cursor 9 with five
        // groups scrolls to row 4.
        if (isLegacy5) groupListState.scrollToItem(index) else groupListState.animateScrollToItem(index)
    }
    // Applies the same clamped scrolling to the channel list. It restarts whenever the list
    // instance changes, so a freshly loaded category scrolls to the repositioned cursor.
    LaunchedEffect(selectedChannelIndex, streams) {
        if (streams.isEmpty()) return@LaunchedEffect
        val index = selectedChannelIndex.coerceIn(0, streams.lastIndex)
        if (isLegacy5) channelListState.scrollToItem(index) else channelListState.animateScrollToItem(index)
    }

    // Root layout: the header row, then the weighted pane row, then the full-width action bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(if (compact) 12.dp else 20.dp)
            .onPreviewKeyEvent { event ->
                // Colour keys, INFO and digits are consumed in the preview pass, before any pane
                // sees them. The effect keyed on channelNumberInput then acts on the typed number.
                if (NumberKeyHandler(groups, groupsFocusRequester, selectedChannel, onGuide, onCatchup, onToggleFavorite, showProgramInfoState, channelNumberInputState)(event)) {
                    return@onPreviewKeyEvent true
                }
                // Like the pane handlers, this fallback acts only on KeyDown; key-up events pass
                // through untouched.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    // Handled at the root so the remote's Guide key opens the guide for the
                    // selected channel, whichever pane holds focus.
                    Key.Guide -> {
                        runAction(ACTION_GUIDE)
                        true
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.Tune,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "LIVE TV",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(12.dp))
            // A null total shows a fixed fallback text instead of a count.
            Text(
                text = totalChannels?.let { "$it chaînes" } ?: "Total indisponible",
                color = MaterialTheme.colorScheme.primary,
            )
            // Shows the digits typed so far while a number entry is in progress.
            if (channelNumberInput.isNotBlank()) {
                Spacer(Modifier.width(12.dp))
                Text(
                    text = "Chaîne $channelNumberInput",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(Modifier.height(if (compact) 10.dp else 18.dp))

        // weight(1f) lets the panes take all the height left between the header and the action
        // bar.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The groups pane is one focusable surface. Its rows are not focusable; the cursor is
            // a plain index moved by the key handler below.
            Surface(
                modifier = Modifier
                    .weight(if (isLegacy5) 1.1f else 0.9f)
                    .fillMaxHeight()
                    .focusRequester(groupsFocusRequester)
                    .onFocusChanged { focusState ->
                        isGroupPaneFocused = focusState.hasFocus
                        // hasFocus also counts focus on a child, so the entry logic runs whether
                        // the surface or something inside it takes focus.
                        if (focusState.hasFocus) {
                            // Every entry restarts the cursor at the active category rather than
                            // where it was left, and the scroll effect follows it.
                            selectedGroupIndex = initialGroupIndex
                            lastFocusedRequester = groupsFocusRequester
                            onHideNavigation()
                        }
                    }
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        when (event.key) {
                            Key.DirectionUp -> {
                                // Up on the first row is still consumed, so focus cannot leave the
                                // pane upward.
                                if (selectedGroupIndex > 0) selectedGroupIndex--
                                true
                            }
                            Key.DirectionDown -> {
                                if (selectedGroupIndex < groups.lastIndex) {
                                    selectedGroupIndex++
                                } else {
                                    // Down on the last group moves focus to the action bar instead
                                    // of wrapping to the top.
                                    actionFocusRequester.requestFocus()
                                }
                                true
                            }
                            // Left from the groups pane calls onRevealNavigation instead of moving
                            // focus within this screen.
                            Key.DirectionLeft -> {
                                onRevealNavigation()
                                true
                            }
                            Key.DirectionRight -> {
                                channelFocusRequester.requestFocus()
                                true
                            }
                            Key.DirectionCenter, Key.Enter -> {
                                val group = groups.getOrNull(selectedGroupIndex)
                                // The group is reported only when it differs from the active
                                // category, so confirming the current group does not reload it.
                                // Focus moves to the channels either way.
                                if (group != null && group.categoryId != selectedCategoryId) onGroupSelected(group)
                                channelFocusRequester.requestFocus()
                                true
                            }
                            else -> false
                        }
                    }
                    .focusable(),
                shape = RoundedCornerShape(12.dp),
                color = SurfaceDark,
                border = BorderStroke(
                    1.dp,
                    if (isGroupPaneFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.55f) else PanelBorder,
                ),
            ) {
                // A row shows the focus colour only while the pane has focus. Bold marks the
                // active category whatever holds focus.
                LazyColumn(state = groupListState) {
                    itemsIndexed(groups) { index, group ->
                        val isFocused = isGroupPaneFocused && index == selectedGroupIndex
                        Text(
                            text = group.categoryName.orEmpty(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = if (isLegacy5) 6.dp else 8.dp),
                            color = if (isFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (group.categoryId == selectedCategoryId) FontWeight.Bold else null,
                        )
                    }
                }
            }

            // The channel pane follows the same pattern as the groups pane. It gets a larger
            // weight in compact layout, where no details pane is composed.
            Surface(
                modifier = Modifier
                    .weight(if (compact) 2.1f else if (isLegacy5) 2.2f else 1.9f)
                    .fillMaxHeight()
                    .focusRequester(channelFocusRequester)
                    .onFocusChanged { focusState ->
                        isChannelPaneFocused = focusState.hasFocus
                        if (focusState.hasFocus) {
                            lastFocusedRequester = channelFocusRequester
                            onHideNavigation()
                        }
                    }
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        when (event.key) {
                            Key.DirectionUp -> {
                                if (selectedChannelIndex > 0) selectedChannelIndex--
                                true
                            }
                            Key.DirectionDown -> {
                                // As in the groups pane, Down on the last channel hands focus to
                                // the action bar.
                                if (selectedChannelIndex < streams.lastIndex) {
                                    selectedChannelIndex++
                                } else {
                                    actionFocusRequester.requestFocus()
                                }
                                true
                            }
                            Key.DirectionLeft -> {
                                groupsFocusRequester.requestFocus()
                                true
                            }
                            Key.DirectionRight -> {
                                // In compact layout the details Box is never composed and its
                                // requester is attached to no node, so Right goes to the action
                                // bar instead.
                                if (compact) actionFocusRequester.requestFocus() else detailsFocusRequester.requestFocus()
                                true
                            }
                            Key.DirectionCenter, Key.Enter -> {
                                // Opening goes through the local openChannel, which marks the
                                // channel as settled before the open callback.
                                selectedChannel?.let { openChannel(it) }
                                true
                            }
                            else -> false
                        }
                    }
                    .focusable(),
                shape = RoundedCornerShape(12.dp),
                color = SurfaceDark,
                border = BorderStroke(
                    1.dp,
                    if (isChannelPaneFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.55f) else PanelBorder,
                ),
            ) {
                LazyColumn(state = channelListState) {
                    itemsIndexed(streams) { index, stream ->
                        val isFocused = isChannelPaneFocused && index == selectedChannelIndex
                        // The current program's title is decoded and trimmed, and a blank result
                        // becomes null so the row falls back to its dash. Example: a title of only
                        // spaces gives "" and then null.
                        val airing = currentEpgMap[stream.streamId]?.let { it.copy(title = readableEpgText(it.title, decodeEpgText).ifBlank { null }) }
                        // Arguments are positional. The name lambda prefixes a star for
                        // favourites, selected follows the cursor even without focus, and the
                        // progress bar is always requested.
                        TvChannelRow(
                            stream,
                            airing,
                            { name -> if (isFavorite(stream.streamId)) "★ $name" else name },
                            index == selectedChannelIndex,
                            isFocused,
                            true,
                            onActivate = {
                                selectedChannelIndex = index
                                openChannel(stream)
                            },
                        )
                    }
                }
            }

            // The details pane exists only outside compact layout; compact layout routes Right
            // from the channel list to the action bar.
            if (!compact) {
                Box(
                    modifier = Modifier
                        .weight(if (isLegacy5) 0.95f else 1.2f)
                        .fillMaxHeight()
                        .focusRequester(detailsFocusRequester)
                        .onFocusChanged { focusState ->
                            isDetailsPaneFocused = focusState.hasFocus
                            if (focusState.hasFocus) {
                                // The details cursor restarts at 0 on every entry into the pane.
                                selectedDetailsIndex = 0
                                lastFocusedRequester = detailsFocusRequester
                                onHideNavigation()
                            }
                        }
                        .onKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                            when (event.key) {
                                Key.DirectionLeft -> {
                                    channelFocusRequester.requestFocus()
                                    true
                                }
                                Key.DirectionDown -> {
                                    actionFocusRequester.requestFocus()
                                    true
                                }
                                Key.DirectionCenter, Key.Enter -> {
                                    selectedChannel?.let { openChannel(it) }
                                    true
                                }
                                else -> false
                            }
                        }
                        .focusable(),
                ) {
                    // The current program is looked up by stream id whatever settledStreamId
                    // holds; only the program list below is gated.
                    val detailsProgram = selectedChannel?.let { currentEpgMap[it.streamId] }
                    // Example: if the cursor has moved to channel 8 but the settled id is still 7,
                    // an empty list is passed instead of channel 7's programs.
                    val detailsPrograms = if (selectedChannel != null && settledStreamId == selectedChannel.streamId) {
                        epgPrograms
                    } else {
                        emptyList()
                    }
                    // Stays null until the effect on the selected id has copied that id into
                    // previewStreamId.
                    val previewUrl = selectedChannel?.takeIf { it.streamId == previewStreamId }?.let(previewUrlFor)
                    val favorite = selectedChannel != null && isFavorite(selectedChannel.streamId)
                    // The details cursor is passed only while the pane has focus, and -1
                    // otherwise.
                    LiveDetailsPanel(
                        selectedChannel,
                        detailsProgram,
                        detailsPrograms,
                        previewUrl,
                        favorite,
                        { selectedChannel?.let(onToggleFavorite) },
                        { selectedChannel?.let { openChannel(it) } },
                        { runAction(ACTION_INFO) },
                        decodeEpgText,
                        Modifier,
                        false,
                        if (isDetailsPaneFocused) selectedDetailsIndex else -1,
                        isLegacy5,
                    )
                }
            }
        }

        Spacer(Modifier.height(if (compact) 8.dp else 14.dp))

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(actionFocusRequester)
                .onFocusChanged { focusState ->
                    isActionPaneFocused = focusState.hasFocus
                    if (focusState.hasFocus) {
                        // Clamps a cursor left past the end after catch-up dropped out of the
                        // list. coerceAtLeast(0) keeps the range valid even for an empty list.
                        // Example: cursor 4 with four actions becomes 3.
                        selectedActionIndex = selectedActionIndex.coerceIn(0, (actionItems.size - 1).coerceAtLeast(0))
                        lastFocusedRequester = actionFocusRequester
                        onHideNavigation()
                    }
                }
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    when (event.key) {
                        Key.DirectionLeft -> {
                            if (selectedActionIndex > 0) selectedActionIndex--
                            true
                        }
                        Key.DirectionRight -> {
                            if (selectedActionIndex < actionItems.lastIndex) selectedActionIndex++
                            true
                        }
                        // Up always returns to the channel list, not to whichever pane handed
                        // focus down.
                        Key.DirectionUp -> {
                            channelFocusRequester.requestFocus()
                            true
                        }
                        Key.DirectionCenter, Key.Enter -> {
                            // getOrNull covers a cursor that outran a shrunken action list between
                            // focus entry and Enter.
                            actionItems.getOrNull(selectedActionIndex)?.let { runAction(it) }
                            true
                        }
                        else -> false
                    }
                }
                .focusable(),
            shape = RoundedCornerShape(11.dp),
            color = SurfaceDark,
            border = BorderStroke(
                1.dp,
                if (isActionPaneFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.55f) else PanelBorder,
            ),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = if (isLegacy5) 6.dp else 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                actionItems.forEachIndexed { index, action ->
                    val isFocused = isActionPaneFocused && index == selectedActionIndex
                    Text(
                        text = action,
                        color = if (isFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (isFocused) FontWeight.Bold else null,
                    )
                }
            }
        }
    }

    // The dialog shows the selected channel and its current program; both may be null.
    if (showProgramInfo) {
        ProgramInfoDialog(
            selectedChannel,
            selectedChannel?.let { currentEpgMap[it.streamId] },
            decodeEpgText,
        ) {
            showProgramInfo = false
            // Incrementing after the flag is cleared makes the focus-restore effect refocus the
            // last active pane once the dialog is gone.
            focusRestoreRequest++
        }
    }
}

internal const val CHANNEL_PAGE = 8

/**
 * These labels are both on-screen text and dispatch keys. invokeAction, tvLiveBrowserRunAction and
 * tabLabel match the same literal strings, so changing a label means changing every one of those
 * matches.
 */
private const val ACTION_CATCHUP = "Rattrapage"

private const val ACTION_FAVORITE = "Favoris"

private const val ACTION_FILTER = "Filtrer"

private const val ACTION_GUIDE = "Guide"

private const val ACTION_INFO = "Détails"

/**
 * Accessors over Compose state holders. Each reads or writes the holder's value directly, with no
 * further logic.
 */
internal fun wasFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setWasFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flagA(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flagB(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flagC(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun indexA(state: MutableIntState): Int = state.intValue

internal fun indexB(state: MutableIntState): Int = state.intValue

internal fun indexC(state: MutableIntState): Int = state.intValue

internal fun indexD(state: MutableIntState): Int = state.intValue

internal fun currentRequester(state: MutableState<FocusRequester>): FocusRequester = state.value

private fun isOpening(state: MutableState<Boolean>): Boolean = state.value

private fun setOpening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showDetails(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDetails(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun indexE(state: MutableIntState): Int = state.intValue

internal fun textA(state: MutableState<String>): String = state.value

internal fun textB(state: MutableState<String>): String = state.value

private fun playingStreamId(state: MutableState<Int?>): Int? = state.value

private fun streamIdB(state: MutableState<Int?>): Int? = state.value

/**
 * Opens a stream unless an opening is already in progress.
 * The selection callback only runs when the stream differs from the one currently playing;
 * the play callback always runs.
 */
internal fun setOpeningStream(
    onSelect: (LiveStream) -> Unit,
    onPlay: (LiveStream) -> Unit,
    isOpeningState: MutableState<Boolean>,
    playingStreamIdState: MutableState<Int?>,
    stream: LiveStream,
) {
    // Once the flag is set, every later call returns here until other code writes false to
    // isOpeningState; this function never clears it.
    if (isOpening(isOpeningState)) return
    setOpening(isOpeningState, true)
    val playingId = playingStreamId(playingStreamIdState)
    // The selection callback is skipped when the stream is already playing, and a null playing id
    // counts as different. Example: with 7 playing, opening 7 calls only onPlay, while opening 8
    // calls onSelect and then onPlay.
    if (playingId == null || playingId != stream.streamId) {
        onSelect.invoke(stream)
    }
    onPlay.invoke(stream)
}

/**
 * Dispatches quick panel actions to the proper callbacks.
 */
internal fun invokeAction(
    categories: List<Category>,
    groupRequester: FocusRequester,
    stream: LiveStream?,
    onGuide: (LiveStream) -> Unit,
    onCatchUp: (LiveStream) -> Unit,
    onFavorite: (LiveStream) -> Unit,
    showDetailsState: MutableState<Boolean>,
    action: String,
) {
    // Catch-up rechecks the archive because this dispatcher accepts any label, not only those the
    // action bar offered. Unknown labels match no branch and do nothing.
    when (action) {
        "Détails" -> setShowDetails(showDetailsState, true)
        "Guide" -> if (stream != null) onGuide.invoke(stream)
        "Favoris" -> if (stream != null) onFavorite.invoke(stream)
        "Filtrer" -> if (categories.isNotEmpty()) groupRequester.requestFocusSafely()
        // Catch-up is only offered for streams with an archive
        "Rattrapage" -> if (stream != null && (stream.tvArchive ?: 0) > 0) onCatchUp.invoke(stream)
    }
}

/**
 * Focus handler for a list entry: on first focus it records the entry's index and
 * requester and notifies the caller; on focus loss it disarms the confirm latch.
 */
internal fun onEntryFocusChanged(
    i: Int,
    requester: FocusRequester,
    onFocus: () -> Unit,
    latch: ConfirmLatch,
    wasFocusedState: MutableState<Boolean>,
    indexState: MutableIntState,
    currentRequesterState: MutableState<FocusRequester>,
    state: FocusState
) {
    // Edge-triggered: wasFocusedState holds the previous value, so repeated callbacks while
    // already focused do not re-record the index or rerun onFocus. Example: false to true runs
    // once, while true to true does nothing.
    if (state.isFocused && !wasFocused(wasFocusedState)) {
        setFocusedIndex(indexState, i)
        setCurrentRequester(currentRequesterState, requester)
        onFocus.invoke()
    }
    // isFocused, unlike hasFocus, is false when focus moves to a child, so that case also disarms
    // the latch.
    if (!state.isFocused) {
        latch.armed = false
    }
    // Written last so that the check above always compares against the value from the previous
    // callback.
    setWasFocused(wasFocusedState, state.isFocused)
}

/**
 * A titled column of categories. It shows a loading message while the list is empty; otherwise a
 * lazy list whose rows come from groupItem, sharing one cursor and focus holder.
 */
@Composable
private fun GroupsPanel(
    categories: List<Category>,
    listState: LazyListState,
    selectedCategoryId: String?,
    onSelect: (Category) -> Unit,
    isOpening: Boolean,
    isOpeningState: MutableState<Boolean>,
    selectedIndexState: MutableIntState
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp)
            ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Panel header
        Text(
            text = "GROUPES",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(8.dp))

        if (categories.isEmpty()) {
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { Text("Chargement des groupes…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f),
                contentPadding = PaddingValues(vertical = 4.dp, horizontal = 0.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Rows are generated by count, and each reads its category from the list by index.
                items(categories.size) { i ->
                    groupItem(
                        categories,
                        selectedCategoryId,
                        onSelect,
                        isOpeningState,
                        selectedIndexState,
                        isOpening,
                        i
                    )
                }
            }
        }
    }
}

/**
 * One category row. A tap moves the shared cursor and reports the category; selection adds a
 * container colour, a border and bold text.
 */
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
    // The focus glow needs both the panel flag and a cursor match, while selection styling depends
    // only on the category id.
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
                // The cursor moves before the callback, so a tap leaves the highlight on the
                // tapped row.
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
    // Uses the same edge detection as onEntryFocusChanged, minus the index: only the false-to-true
    // transition records the requester and calls onEnter.
    if (state.isFocused && !panelFocused.value) {
        lastFocusRequester.value = requester
        onEnter()
    }
    if (!state.isFocused) {
        latch.setArmed(false)
    }
    // Updated last, after the entry check above has read the previous value.
    panelFocused.value = state.isFocused
}

/**
 * A channel list panel that shows a spinner while empty. Rows show a position number, the name and
 * a subtitle from epgTitles looked up by epgChannelId. A tap selects the channel, and a long press
 * toggles its favourite.
 */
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
        if (channels.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else {
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = Modifier.weight(1f),
                state = lazyListState,
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Keys rows by streamId so they keep their state when the list reorders.
                // LazyColumn rejects duplicate keys, so stream ids must be unique within channels.
                itemsIndexed(
                    channels,
                    key = { _, channel -> channel.streamId },
                ) { channelIndex, channel ->
                    val favorite = channel.isFavorite
                    val airingTitle = epgTitles[channel.epgChannelId]?.title
                    // Compact rows never show the favourite star. Otherwise a favourite gets a
                    // star before the airing title, or a lone star when there is no title.
                    // Example: a favourite airing "News" shows "★ News".
                    val subtitle = if (compactList) {
                        airingTitle
                    } else if (favorite) {
                        if (airingTitle != null) "★ $airingTitle" else "★"
                    } else {
                        airingTitle
                    }
                    // A row is highlighted only while the panel has focus and its index matches
                    // the shared cursor.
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
                                focusedChannelIndex.intValue = channelIndex
                                onChannelSelected(channel)
                            }
                            .onFocusChanged { state ->
                                if (state.isFocused && !channelFocusArmed.value) {
                                    // The armed flag limits this redirect to once. The first row
                                    // focus sends focus to the stored requester, and later row
                                    // focus is left alone until something else sets the flag back
                                    // to false.
                                    channelFocusArmed.value = true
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
                            // The number is the row's position in this list plus one, not the
                            // stream's own num.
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

/**
 * Emits one TvChannelRow per stream. focused follows the cursor alone, while active also requires
 * listEngaged.
 */
private fun LazyListScope.tvLiveBrowserItems(
    items: List<LiveStream>,
    progressFor: Map<Int, EpgProgram>,
    timesLabel: (String) -> String,
    isFavorite: (Int) -> Boolean,
    favoritesEnabled: Boolean,
    onToggleFavorite: (LiveStream) -> Unit,
    onPlay: (LiveStream) -> Unit,
    focusIndex: MutableIntState,
    listEngaged: MutableState<Boolean>,
    favoriteFired: MutableState<Boolean>,
    langMenuIndex: MutableState<Int>,
) {
    // Items are generated by count, and each slot fetches its stream from items by index.
    items(items.size) { i ->
        val stream = items[i]
        val focused = i == focusIndex.value
        val active = listEngaged.value && i == focusIndex.value
        val isFav = isFavorite(stream.streamId)
        // Remembered per index, callbacks and stream, so the click lambda keeps its identity
        // across recompositions that change none of them.
        val open = remember(i, onToggleFavorite, onPlay, stream) {
            {
                focusIndex.value = i                       // land the highlight on the clicked row
                tvLiveBrowserOpen(onToggleFavorite, onPlay, favoriteFired, langMenuIndex, stream)
            }
        }
        TvChannelRow(
            stream, progressFor[stream.streamId], timesLabel,
            focused, active, isFav, favoritesEnabled,
            open,
        )
    }
}

// Entering the channel list restarts at its first position and records it as the last focused area
private fun tvLiveBrowserListFocusChanged(
    requester: FocusRequester,
    onEnter: () -> Unit,
    latch: ConfirmLatch,
    listFocused: MutableState<Boolean>,
    resetIndex: MutableIntState,
    lastFocused: MutableState<FocusRequester>,
    state: FocusState,
) {
    // Entering the list resets the cursor to the top before recording the requester, unlike the
    // groups pane in TvLiveBrowser, which restores the active category.
    if (state.isFocused && !listFocused.value) {
        resetIndex.intValue = 0
        lastFocused.value = requester
        onEnter()
    }
    if (!state.isFocused) {
        latch.armed = false
    }
    listFocused.value = state.isFocused
}

private fun tvLiveBrowserShowGuide(stream: LiveStream?, onShowGuide: (LiveStream) -> Unit) {
    if (stream != null) {
        onShowGuide(stream)
    }
}

private fun tvLiveBrowserOpenSelected(
    stream: LiveStream?,
    onToggleFavorite: (LiveStream) -> Unit,
    onPlay: (LiveStream) -> Unit,
    favoriteFired: MutableState<Boolean>,
    langMenuIndex: MutableState<Int>,
) {
    // This null-guarded wrapper still goes through tvLiveBrowserOpen, so the favourite guard there
    // still applies.
    if (stream != null) {
        tvLiveBrowserOpen(onToggleFavorite, onPlay, favoriteFired, langMenuIndex, stream)
    }
}

private fun tvLiveBrowserCatchUp(
    streams: List<LiveStream>,
    requester: FocusRequester,
    stream: LiveStream?,
    onPlay: (LiveStream) -> Unit,
    onToggleFavorite: (LiveStream) -> Unit,
    onShowGuide: (LiveStream) -> Unit,
    favoriteFired: MutableState<Boolean>,
) {
    // Routes through the label dispatcher, where catch-up plays the stream via onPlay only when it
    // has an archive.
    tvLiveBrowserRunAction(streams, requester, stream, onPlay, onToggleFavorite, onShowGuide, favoriteFired, "Rattrapage")
}

// Entering the action row keeps the remembered action inside the label range
private fun tvLiveBrowserActionsFocusChanged(
    labels: List<String>,
    requester: FocusRequester,
    onEnter: () -> Unit,
    latch: ConfirmLatch,
    actionsFocused: MutableState<Boolean>,
    actionIndex: MutableIntState,
    lastFocused: MutableState<FocusRequester>,
    state: FocusState,
) {
    if (state.isFocused && !actionsFocused.value) {
        // Clamps the remembered action into range on entry. coerceIn throws for an empty label
        // list, so callers must pass at least one label.
        actionIndex.intValue = actionIndex.intValue.coerceIn(0, labels.lastIndex)
        lastFocused.value = requester
        onEnter()
    }
    if (!state.isFocused) {
        latch.armed = false
    }
    actionsFocused.value = state.isFocused
}

/**
 * Horizontal strip of action labels; tapping a label runs its action on [stream].
 * Ends with the key hints.
 */
@Composable
private fun tvLiveBrowserRow(
    labels: List<String>,
    showFavoriteHint: Boolean,
    streams: List<LiveStream>,
    requester: FocusRequester,
    stream: LiveStream?,
    onPlay: (LiveStream) -> Unit,
    onToggleFavorite: (LiveStream) -> Unit,
    onShowGuide: (LiveStream) -> Unit,
    actionsFocused: MutableState<Boolean>,
    actionIndex: MutableIntState,
    favoriteFired: MutableState<Boolean>,
) {
    // horizontalScroll lets the labels and trailing hints run past the screen width.
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A label is highlighted at the shared cursor only while the actions flag is set. Taps run
        // the tapped label whatever the cursor is.
        labels.forEachIndexed { idx, label ->
            val focused = actionsFocused.value && idx == actionIndex.intValue
            Surface(
                modifier = Modifier
                    .focusGlow(focused)
                    .clip(RoundedCornerShape(8.dp))
                    .onTap {
                        tvLiveBrowserRunAction(streams, requester, stream, onPlay, onToggleFavorite, onShowGuide, favoriteFired, label)
                    },
                shape = RoundedCornerShape(8.dp),
                color = if (focused) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.65f) else Color.Transparent,
            ) { tabLabel(label) }
        }
        // The hints are plain text and take no focus. The long-press hint appears only when
        // showFavoriteHint is set.
        Text(text = "OK  Lire", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (showFavoriteHint) Text(text = "OK maintenu  Favori", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun tabLabel(name: String) {
    // Accent-coloured marker followed by the tab name; the Détails tab shows "INFO" instead of a dot.
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val dot = if (name == "Détails") "INFO" else "●"
        // Fixed accents per tab; any other tab follows the theme primary.
        val accent =
            when (name) {
                "Guide" -> Color(0xFF1AC763)
                "Favoris" -> Color(0xFF1877F2)
                "Filtrer" -> FireRed
                "Rattrapage" -> Color(0xFFFFC229)
                else -> MaterialTheme.colorScheme.primary
            }
        Text(text = dot, style = MaterialTheme.typography.titleLarge, color = accent)
        Spacer(Modifier.width(6.dp))
        Text(name, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A channel card with a logo or initial, the display name, the current program title and an
 * optional progress bar, plus a fixed trailing slot.
 */
@Composable
private fun TvChannelRow(
    stream: LiveStream,
    airing: EpgProgram?,
    displayName: (String) -> String,
    selected: Boolean,
    focused: Boolean,
    showProgress: Boolean,
    watching: Boolean = false,
    onActivate: () -> Unit,
) {
    // Cached per airing value: the fraction is computed when a new program value arrives and
    // reused on recompositions that pass the same value.
    val progress = remember(airing) { programProgress(airing) }
    val container =
        if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.42f) else MaterialTheme.colorScheme.surfaceVariant
    // Selected rows get the primary border over a tinted container; others get a faded panel
    // border on surfaceVariant.
    val border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else BorderStroke(1.dp, PanelBorder.copy(alpha = 0.65f))
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .focusGlow(focused)
            .clip(RoundedCornerShape(10.dp))
            .onTap(onActivate),
        shape = RoundedCornerShape(10.dp),
        color = container,
        border = border,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo receives the display name, so a favourite's star prefix is skipped by
            // channelLogoDot's letter-or-digit search. Example: "★ Sport" gives "S".
            channelLogoDot(
                url = stream.streamIcon,
                name = displayName(stream.name),
                color = MaterialTheme.colorScheme.primary,
                size = 42.dp,
            )

            Spacer(Modifier.width(8.dp))

            // Text block takes all remaining width.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    displayName(stream.name),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (watching) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (watching) FontWeight.Bold else FontWeight.Medium,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp),
                )
                // A null title shows a dash, which keeps the second line present for every row.
                val now = airing?.title
                Text(
                    now ?: "—",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The bar appears only when requested and a program exists; without a program the
                // row has no bar.
                if (showProgress && airing != null) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().height(2.dp),
                        trackColor = MaterialTheme.colorScheme.outlineVariant,
                    )
                }
            }

            // The trailing slot is always reserved so the text never reflows: ✓ when watching, › otherwise.
            Box(
                modifier = Modifier.width(8.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                if (watching) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = "En cours",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(18.dp),
                    )
                } else {
                    Text(
                        "›",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 18.sp,
                    )
                }
            }
        }
    }
}

/**
 * A numbered channel row with a Glide-loaded logo, the name and the program title. Focused rows
 * allow two name lines and draw the bar under the text.
 */
@Composable
private fun TvChannelNumberRow(
    stream: LiveStream,
    program: EpgProgram?,
    normalizeEpgText: (String) -> String,
    hdr: Boolean,
    focused: Boolean,
    selected: Boolean,
    highlightNumber: Boolean,
    onClick: () -> Unit
) {
    val progress = (0.6f).coerceIn(0f, 1f)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(7.dp))
            .clickable(onClick = onClick),
        color = when {
            focused -> SurfaceDark
            selected -> SurfaceDark.copy(alpha = 0.6f)
            else -> Color.Transparent
        }
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Pads to at least three digits and never truncates. Example: 7 becomes "007", and
            // 1234 stays "1234".
            Text(
                stream.num.toString().padStart(3, '0'),
                modifier = Modifier.width(52.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(SurfaceDark),
                contentAlignment = Alignment.Center
            ) {
                GlideImage(
                    imageModel = { stream.streamIcon },
                    imageOptions = ImageOptions(contentScale = ContentScale.Fit),
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stream.name,
                    maxLines = if (focused) 2 else 1,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis
                )
                // A null or blank title, including one that decodes to blank, falls back to a
                // fixed message.
                Text(
                    readableEpgText(program?.title, normalizeEpgText).ifBlank { "Programme non disponible" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
                // Barre de progression dans la chaîne focus
                if (focused) {
                    Spacer(Modifier.height(5.dp))
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        color = FireRed,
                        trackColor = PanelBorder
                    )
                }
            }
            if (hdr) {
                Text("★", modifier = Modifier.padding(horizontal = 8.dp), color = Color(0xFFFFC229))
            }
            // Focused rows draw the bar under the text and the others draw a short bar at the end,
            // so each row shows exactly one bar.
            if (!focused) {
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .width(72.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    color = FireRed,
                    trackColor = PanelBorder
                )
            }
        }
    }
}

/**
 * This is the same type under a second name; ChannelsPanel's title map is declared with it.
 */
internal typealias EpgProgramme = EpgProgram

internal fun setFocusedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setCurrentRequester(state: MutableState<FocusRequester>, value: FocusRequester) {
    state.value = value
}

/**
 * Writes the latch's armed property; onPanelFocusChanged uses it to disarm on focus loss.
 */
internal fun ConfirmLatch.setArmed(value: Boolean) {
    armed = value
}

internal fun readActionCursor(state: MutableIntState): Int = state.intValue

internal fun writeActionCursor(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readDetailCursor(state: MutableIntState): Int = state.intValue

internal fun writeDetailCursor(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readChannelCursor(state: MutableIntState): Int = state.intValue

internal fun writeChannelCursor(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readGroupCursor(state: MutableIntState): Int = state.intValue

internal fun readGroupsFocused(state: MutableState<Boolean>): Boolean = state.value

internal fun readPositionedGroup(state: MutableState<String?>): String? = state.value

internal fun writePositionedGroup(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun readInfoClosed(state: MutableIntState): Int = state.intValue

internal fun readLastZone(state: MutableState<FocusRequester>): FocusRequester = state.value

internal fun writeSettledId(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

internal fun writePreviewId(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

internal fun readTypedNumber(state: MutableState<String>): String = state.value

internal fun writeTypedNumber(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun getSelectedChannel(state: MutableState<LiveStream?>): LiveStream? = state.value

internal fun setSelectedChannel(state: MutableState<LiveStream?>, value: LiveStream?) {
    state.value = value
}

internal fun setShowProgramInfo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setTypedChannelNumber(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun getActiveGroupId(state: MutableState<String?>): String? = state.value

internal fun setActiveGroupId(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** Marks [channel] as settled and opening, then opens it. */
internal fun openChannel(
    onChannelSettled: (LiveStream) -> Unit,
    onOpenChannel: (LiveStream) -> Unit,
    isOpening: MutableState<Boolean>,
    settledId: MutableState<Int?>,
    channel: LiveStream,
) {
    // Follows the same order as the local openChannel in TvLiveBrowser: opening flag, settled id,
    // then the settle and open callbacks. Callbacks that read the holders therefore see the new
    // id.
    isOpening.value = true
    writeSettledId(settledId, channel.streamId)
    onChannelSettled(channel)
    onOpenChannel(channel)
}

private fun tvLiveBrowserOpen(
    onToggleFavorite: (LiveStream) -> Unit,
    onPlay: (LiveStream) -> Unit,
    favoriteFired: MutableState<Boolean>,
    langMenuIndex: MutableState<Int>,
    stream: LiveStream,
) {
    // A confirm released right after a long-press favourite toggle does not also play.
    if (favoriteFired.value) {
        favoriteFired.value = false
        return
    }
    // -1 is written to langMenuIndex only on the path that plays, after the favourite guard has
    // not returned.
    langMenuIndex.value = -1
    onPlay(stream)
}

private fun tvLiveBrowserRunAction(
    streams: List<LiveStream>,
    requester: FocusRequester,
    stream: LiveStream?,
    onPlay: (LiveStream) -> Unit,
    onToggleFavorite: (LiveStream) -> Unit,
    onShowGuide: (LiveStream) -> Unit,
    favoriteFired: MutableState<Boolean>,
    label: String,
) {
    // Only these four labels dispatch. Any other label, Détails included, matches no branch and
    // does nothing.
    when (label) {
        "Filtrer" -> if (streams.isNotEmpty()) requester.requestFocusSafely()
        "Guide" -> tvLiveBrowserShowGuide(stream, onShowGuide)
        "Rattrapage" -> if (stream != null && (stream.tvArchive ?: 0) > 0) onPlay(stream)
        "Favoris" -> if (stream != null) {
            // Clearing the flag before toggling means the next open call plays instead of being
            // swallowed by tvLiveBrowserOpen's guard.
            favoriteFired.value = false
            onToggleFavorite(stream)
        }
    }
}

@Composable
private fun LazyItemScope.groupItem(
    categories: List<Category>,
    selectedCategoryId: String?,
    onSelect: (Category) -> Unit,
    panelFocused: MutableState<Boolean>,
    cursor: MutableIntState,
    compact: Boolean,
    index: Int,
) {
    // Forwards every argument to CategoryItem in the same order as its own parameters.
    CategoryItem(index, categories, selectedCategoryId, panelFocused, cursor, onSelect, compact)
}

/** Elapsed share (0..1) of [program] now, from its epoch-second timestamps; 0 when unknown. */
internal fun programProgress(program: EpgProgram?, nowMs: Long = System.currentTimeMillis()): Float {
    // Missing or non-numeric timestamps give 0 through toLongOrNull.
    val start = program?.startTimestamp?.toLongOrNull() ?: return 0f
    val stop = program.stopTimestamp?.toLongOrNull() ?: return 0f
    // A program whose stop is not after its start returns 0, which also rules out division by
    // zero.
    if (stop <= start) return 0f
    // Milliseconds are converted to seconds to match the timestamps. Example: start 1000, stop
    // 4600 and now 2800 s give 1800 / 3600 = 0.5. Before the start the result clamps to 0, and
    // after the stop to 1.
    return ((nowMs / 1000f - start) / (stop - start)).coerceIn(0f, 1f)
}

/**
 * Null or blank text returns "" without calling decode. Otherwise the decoded text is trimmed, so
 * a decode result of only spaces also ends as "". Example: " Journal " decoded unchanged becomes
 * "Journal".
 */
internal fun readableEpgText(text: String?, decode: (String) -> String): String =
    text?.takeIf { it.isNotBlank() }?.let(decode)?.trim().orEmpty()

/** Round channel logo; the first letter of [name] stands in when there is no logo. */
@Composable
internal fun channelLogoDot(url: String?, name: String, color: Color, size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        // isNullOrBlank sends empty URLs to the initial-letter fallback instead of the image
        // loader.
        if (url.isNullOrBlank()) {
            // Shows the first letter or digit, uppercased, and nothing when the name has neither.
            // Example: "3 Sport" gives "3".
            Text(name.firstOrNull { it.isLetterOrDigit() }?.uppercase().orEmpty(), color = color, fontWeight = FontWeight.Bold)
        } else {
            GlideImage(
                imageModel = { url },
                imageOptions = ImageOptions(contentScale = ContentScale.Fit),
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
