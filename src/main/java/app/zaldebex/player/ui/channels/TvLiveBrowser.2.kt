package app.zaldebex.player.ui.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.vod.ConfirmLatch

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
    // A second open request while one is in progress is dropped entirely, so neither callback
    // runs; the flag is not cleared here, so something else must reset it before another stream
    // can open.
    if (isOpening(isOpeningState)) return
    // The flag is set before either callback runs, so a callback that re-enters this function
    // returns immediately instead of opening twice.
    setOpening(isOpeningState, true)
    val playingId = playingStreamId(playingStreamIdState)
    // Re-opening the stream already playing skips the selection callback but still calls onPlay,
    // so the player is shown again without reselecting the same stream.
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
    // Actions are matched on the exact displayed labels; any other string, including a label with
    // different accents or case, is silently ignored.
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
internal fun groupClickHandler(
    i: Int,
    requester: FocusRequester,
    onFocus: () -> Unit,
    latch: ConfirmLatch,
    wasFocusedState: MutableState<Boolean>,
    indexState: MutableIntState,
    currentRequesterState: MutableState<FocusRequester>,
    state: FocusState
) {
    // Only the transition from unfocused to focused records the index and notifies the caller, so
    // repeated focus events for an entry that is already focused do not fire onFocus again.
    if (state.isFocused && !wasFocused(wasFocusedState)) {
        setIndexA(indexState, i)
        setCurrentRequester(currentRequesterState, requester)
        onFocus.invoke()
    }
    // Losing focus disarms the latch so a confirm armed on this entry cannot carry over to
    // whatever gains focus next.
    if (!state.isFocused) {
        latch.armed = false
    }
    // The previous focus state is stored last, after both checks, so each check compares against
    // the state from the prior event.
    setWasFocused(wasFocusedState, state.isFocused)
}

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

        // An empty category list is treated as still loading; there is no separate empty-result
        // message.
        if (categories.isEmpty()) {
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { Text("Chargement des groupes…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            // The weight makes the list take the space left under the header and spacer instead of
            // pushing past the panel.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f),
                contentPadding = PaddingValues(vertical = 4.dp, horizontal = 0.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Items are keyed by position only, so the selected index refers to the current
                // order of categories and shifts if that list is reordered.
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
