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

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.utils.ZaldebexEdition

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
    val channelFocusRequester = remember { FocusRequester() }
    val detailsFocusRequester = remember { FocusRequester() }
    val actionFocusRequester = remember { FocusRequester() }
    val groupListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    val groupNavigationLatch = remember { ConfirmLatch() }
    val channelNavigationLatch = remember { ConfirmLatch() }
    val detailsNavigationLatch = remember { ConfirmLatch() }
    val actionLatch = remember { ConfirmLatch() }
    var isGroupPaneFocused by remember { mutableStateOf(false) }
    var isChannelPaneFocused by remember { mutableStateOf(false) }
    var isDetailsPaneFocused by remember { mutableStateOf(false) }
    var isActionPaneFocused by remember { mutableStateOf(false) }
    var selectedGroupIndex by remember { mutableIntStateOf(0) }
    var selectedChannelIndex by remember { mutableIntStateOf(0) }
    var selectedDetailsIndex by remember { mutableIntStateOf(0) }
    var selectedActionIndex by remember { mutableIntStateOf(0) }
    // Holds the pane that held focus last, so closing the info dialog can hand focus back to it.
    var lastFocusedRequester by remember { mutableStateOf(channelFocusRequester) }
    var openRequested by remember { mutableStateOf(false) }
    var showProgramInfo by remember { mutableStateOf(false) }
    var focusRestoreRequest by remember { mutableIntStateOf(0) }
    var channelNumberInput by remember { mutableStateOf("") }
    val isLegacy5 = ZaldebexEdition.isLegacy5()

    // A selectedCategoryId that matches no group falls back to index 0 rather than -1.
    val initialGroupIndex = groups.indexOfFirst { it.categoryId == selectedCategoryId }.coerceAtLeast(0)
    val selectedChannel = streams.getOrNull(selectedChannelIndex)
    val selectedChannelCatchupAvailable = (selectedChannel?.tvArchive ?: 0) > 0
    // The Catchup entry exists only when tvArchive is above zero, so the list's size changes with
    // the focused channel. The action index is clamped whenever this pane gains focus.
    val actionItems = remember(selectedChannelCatchupAvailable) {
        buildList {
            add(ACTION_FILTER)
            add(ACTION_GUIDE)
            if (selectedChannelCatchupAvailable) add(ACTION_CATCHUP)
            add(ACTION_FAVORITE)
            add(ACTION_INFO)
        }
    }

    // Starts as a NUL string so that no real category key equals it, not even the empty string a
    // null category maps to. The first non-empty stream list therefore always resolves the
    // selected channel once.
    var resolvedSelectedCategoryId by remember { mutableStateOf("\u0000") }
    LaunchedEffect(streams, selectedCategoryId) {
        val categoryKey = selectedCategoryId.orEmpty()
        // Waits until streams arrive, then resolves the selected channel at most once per category
        // key. Later stream list updates for the same category keep the user's position instead of
        // jumping back to selectedStreamId.
        if (streams.isEmpty() || resolvedSelectedCategoryId == categoryKey) return@LaunchedEffect
        resolvedSelectedCategoryId = categoryKey
        // An unknown or null selectedStreamId gives -1 from indexOfFirst, which is clamped to the
        // first channel.
        selectedChannelIndex = streams.indexOfFirst { it.streamId == selectedStreamId }.coerceAtLeast(0)
    }
    var settledStreamId by remember { mutableStateOf<Int?>(null) }
    var previewStreamId by remember { mutableStateOf<Int?>(null) }

    // Marks the channel as the one whose guide is loaded, then opens it.
    fun openChannel(channel: LiveStream) {
        // Marks the guide as settled before the callbacks run, so the details pane already treats
        // this channel's programmes as current.
        openRequested = true
        settledStreamId = channel.streamId
        onChannelSettled(channel)
        onOpenChannel(channel)
    }

    // Runs one entry of the action bar for the focused channel.
    fun runAction(action: String) {
        val channel = selectedChannel
        when (action) {
            // With no groups, Filter does nothing, since the group pane would have no rows to
            // show.
            ACTION_FILTER -> if (groups.isNotEmpty()) groupsFocusRequester.requestFocus()
            ACTION_GUIDE -> channel?.let(onGuide)
            ACTION_CATCHUP -> channel?.let(onCatchup)
            ACTION_FAVORITE -> channel?.let(onToggleFavorite)
            ACTION_INFO -> if (channel != null) showProgramInfo = true
        }
    }

    // Keyed on the stream id rather than the index. Moving between positions that hold the same
    // channel, or a list refresh that keeps it, does not re-settle or reload the guide.
    LaunchedEffect(selectedChannel?.streamId) {
        val channel = selectedChannel ?: return@LaunchedEffect
        onChannelSettled(channel)
        settledStreamId = channel.streamId
        previewStreamId = channel.streamId
    }

    // Focus lands on the channel list when the screen first appears.
    LaunchedEffect(Unit) {
        channelFocusRequester.requestFocus()
    }
    // The counter starts at 0, so nothing is requested on first composition. Each increment from
    // the info dialog sends focus back to whichever pane last held it.
    LaunchedEffect(focusRestoreRequest) {
        if (focusRestoreRequest > 0) lastFocusedRequester.requestFocus()
    }

    // Typed channel numbers open the matching channel of the list.
    LaunchedEffect(channelNumberInput, streams) {
        // Each digit opens a channel at once and clears the input, so the input never holds more
        // than one digit. Typing 1 opens the first channel in the list, by position rather than by
        // channel number. A 0 maps to index -1 and does nothing.
        val number = channelNumberInput.toIntOrNull() ?: return@LaunchedEffect
        channelNumberInput = ""
        streams.getOrNull(number - 1)?.let { openChannel(it) }
    }

    // isGroupPaneFocused is part of the key so that refocusing the pane scrolls the reset
    // selection into view. The index is clamped because the group list may have shrunk.
    LaunchedEffect(selectedGroupIndex, isGroupPaneFocused, groups.size) {
        if (groups.isEmpty()) return@LaunchedEffect
        val index = selectedGroupIndex.coerceIn(0, groups.lastIndex)
        // The legacy edition jumps without animation. Every other edition animates the scroll.
        if (isLegacy5) groupListState.scrollToItem(index) else groupListState.animateScrollToItem(index)
    }
    LaunchedEffect(selectedChannelIndex, streams) {
        if (streams.isEmpty()) return@LaunchedEffect
        // Clamped because streams can shrink below the stored index when the category changes.
        val index = selectedChannelIndex.coerceIn(0, streams.lastIndex)
        if (isLegacy5) channelListState.scrollToItem(index) else channelListState.animateScrollToItem(index)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(if (compact) 12.dp else 20.dp)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Converts Android number-row key codes to digits. For example, KEYCODE_5 minus
                // KEYCODE_0 gives 5. Any other key falls outside 0..9 and passes through.
                val digit = event.key.nativeKeyCode - AndroidKeyEvent.KEYCODE_0
                if (digit in 0..9) {
                    // Digits are consumed in the preview pass, before any pane sees them. The
                    // effect keyed on channelNumberInput then acts on the accumulated text.
                    channelNumberInput += digit.toString()
                    return@onPreviewKeyEvent true
                }
                when (event.key) {
                    Key.Guide -> {
                        runAction(ACTION_GUIDE)
                        true
                    }
                    Key.Info -> {
                        runAction(ACTION_INFO)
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
            Text(
                text = totalChannels?.let { "$it chaînes" } ?: "Total indisponible",
                color = MaterialTheme.colorScheme.primary,
            )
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

        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                modifier = Modifier
                    .weight(if (isLegacy5) 1.1f else 0.9f)
                    .fillMaxHeight()
                    .focusRequester(groupsFocusRequester)
                    .onFocusChanged { focusState ->
                        isGroupPaneFocused = focusState.hasFocus
                        if (focusState.hasFocus) {
                            // Each time the group pane gains focus, the highlight jumps back to
                            // the active category. Any row browsed during an earlier visit is
                            // discarded.
                            selectedGroupIndex = initialGroupIndex
                            lastFocusedRequester = groupsFocusRequester
                            onHideNavigation()
                        }
                    }
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        when (event.key) {
                            Key.DirectionUp -> {
                                // Up at the first row is consumed without moving, so focus stays
                                // inside the pane.
                                if (selectedGroupIndex > 0) selectedGroupIndex--
                                true
                            }
                            Key.DirectionDown -> {
                                // Down on the last group leaves the pane for the action bar. On an
                                // empty group list, lastIndex is -1, so the first Down press does
                                // the same.
                                if (selectedGroupIndex < groups.lastIndex) {
                                    selectedGroupIndex++
                                } else {
                                    actionFocusRequester.requestFocus()
                                }
                                true
                            }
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
                                // Re-selecting the active category skips onGroupSelected but still
                                // moves focus to the channels.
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
                                // Down on the last channel, or on an empty list, moves focus to
                                // the action bar instead.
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
                                // In compact mode there is no details pane, so Right goes straight
                                // to the action bar.
                                if (compact) actionFocusRequester.requestFocus() else detailsFocusRequester.requestFocus()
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
                        Text(
                            text = stream.name.orEmpty(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = if (isLegacy5) 4.dp else 6.dp),
                            color = if (isFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (isFavorite(stream.streamId)) FontWeight.Bold else null,
                        )
                    }
                }
            }

            if (!compact) {
                Box(
                    modifier = Modifier
                        .weight(if (isLegacy5) 0.95f else 1.2f)
                        .fillMaxHeight()
                        .focusRequester(detailsFocusRequester)
                        .onFocusChanged { focusState ->
                            isDetailsPaneFocused = focusState.hasFocus
                            if (focusState.hasFocus) {
                                // The details highlight always restarts at its first entry. It is
                                // passed as -1 while the pane lacks focus, so nothing is
                                // highlighted then.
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
                    val detailsProgram = selectedChannel?.let { currentEpgMap[it.streamId] }
                    // The guide list is shown only after the settled id matches the focused
                    // channel. Otherwise epgPrograms could still hold the previous channel's
                    // programmes while the user scrolls.
                    val detailsPrograms = if (selectedChannel != null && settledStreamId == selectedChannel.streamId) {
                        epgPrograms
                    } else {
                        emptyList()
                    }
                    // The preview URL is built only for the channel recorded in previewStreamId,
                    // so a stale preview is never paired with the focused channel.
                    val previewUrl = selectedChannel?.takeIf { it.streamId == previewStreamId }?.let(previewUrlFor)
                    val favorite = selectedChannel != null && isFavorite(selectedChannel.streamId)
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
                        // Clamps to the current action list, which may have lost the Catchup entry
                        // since the last visit. With an empty list the upper bound is held at 0 so
                        // coerceIn gets a valid range.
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
                        Key.DirectionUp -> {
                            channelFocusRequester.requestFocus()
                            true
                        }
                        Key.DirectionCenter, Key.Enter -> {
                            // getOrNull guards against an index that went out of range while the
                            // pane kept focus and the list shrank.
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

    if (showProgramInfo) {
        ProgramInfoDialog(
            selectedChannel,
            selectedChannel?.let { currentEpgMap[it.streamId] },
            decodeEpgText,
        ) {
            // Closing the dialog triggers the focus restore effect by bumping the counter.
            showProgramInfo = false
            focusRestoreRequest++
        }
    }
}

private const val CHANNEL_PAGE = 8

private const val ACTION_CATCHUP = "Rattrapage"

private const val ACTION_FAVORITE = "Favoris"

private const val ACTION_FILTER = "Filtrer"

private const val ACTION_GUIDE = "Guide"

private const val ACTION_INFO = "Détails"
