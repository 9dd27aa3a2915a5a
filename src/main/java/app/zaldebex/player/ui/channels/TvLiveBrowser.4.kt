package app.zaldebex.player.ui.channels

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.theme.focusGlow
import app.zaldebex.player.ui.vod.ConfirmLatch
import app.zaldebex.player.ui.vod.onTap

private fun LazyListScope.tvLiveBrowserItems(
    items: List<LiveStream>,
    progressFor: Map<String, EpgProgram>,
    timesLabel: (String) -> String,
    isFavorite: (String) -> Boolean,
    favoritesEnabled: Boolean,
    onToggleFavorite: (LiveStream) -> Unit,
    onPlay: (LiveStream) -> Unit,
    focusIndex: MutableIntState,
    listEngaged: MutableState<Boolean>,
    favoriteFired: MutableState<Boolean>,
    langMenuIndex: MutableState<Int>,
) {
    items(items.size) { i ->
        val stream = items[i]
        // Derived from the shared index rather than per-row focus state, so only one row is ever
        // marked focused.
        val focused = i == focusIndex.value
        // A row can be focused without being active: the highlight stays on the last row while the
        // list itself is not engaged.
        val active = listEngaged.value && i == focusIndex.value
        val isFav = isFavorite(stream.streamId)
        // Keyed on the row index, both callbacks and the stream, so the click lambda is rebuilt
        // when any of them changes and never acts on a stale row or callback.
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
    // Reacts only to the transition into focus; focus events repeated while already inside leave
    // the current row alone.
    if (state.isFocused && !listFocused.value) {
        resetIndex.intValue = 0
        lastFocused.value = requester
        onEnter()
    }
    if (!state.isFocused) {
        // Any focus loss disarms the confirm latch, so a press begun here cannot complete after
        // focus has moved to another area.
        latch.armed = false
    }
    // Updated after both checks so the entry test above compares against the state from the
    // previous event.
    listFocused.value = state.isFocused
}

/**
 * A null stream means nothing is selected, and the call does nothing.
 */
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
    // With no selected stream, confirming has no effect.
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
    // Runs the same path as tapping the action label with this text, so the label string must
    // match the label used in the action row.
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
        // Clamps a remembered index that may now be past the end, e.g. 5 with three labels becomes
        // 2. With an empty label list lastIndex is -1 and coerceIn throws, so at least one label
        // is required.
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
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each label reads the same index, so at most one label is highlighted, and only while the
        // row has focus.
        labels.forEachIndexed { idx, label ->
            val focused = actionsFocused.value && idx == actionIndex.intValue
            Surface(
                modifier = Modifier
                    .focusGlow(focused)
                    .clip(RoundedCornerShape(8.dp))
                    .onTap {
                        // Each label passes its own text, which selects the action to run on the
                        // current stream.
                        tvLiveBrowserRunAction(streams, requester, stream, onPlay, onToggleFavorite, onShowGuide, favoriteFired, label)
                    },
                shape = RoundedCornerShape(8.dp),
                color = if (focused) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.65f) else Color.Transparent,
            ) { tvLabelContent(label) }
        }
        Text(text = "OK  Lire", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The long-press favorite hint is shown only when the caller enables it.
        if (showFavoriteHint) Text(text = "OK maintenu  Favori", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
