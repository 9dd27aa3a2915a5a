package app.zaldebex.player.ui.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent

/** Publishes the host's [TvSettingsRows] to the current panel subtree. Null outside a host, so [tvSettingsRow] is a no-op there. */
val LocalTvSettingsRows: ProvidableCompositionLocal<TvSettingsRows?> = compositionLocalOf { null }

/**
 * Makes [key] an item in the host's TV settings navigation: binds [onClick] to it, records its y
 * within the parent, and brings it into view while it holds the focused cursor. A no-op when
 * there's no host.
 */
@Composable
fun Modifier.tvSettingsRow(key: String, onClick: (() -> Unit)?): Modifier {
    // Without a host the modifier chain is returned unchanged, so rows outside a settings panel
    // get no binding, placement or scrolling.
    val rows = LocalTvSettingsRows.current ?: return this
    // Remembered so the same requester attached below is the one asked to scroll.
    val relocator = remember { BringIntoViewRequester() }
    // rememberUpdatedState: onClick is a fresh lambda on every recomposition, so keying the
    // binding effect on it would unbind and rebind the row each time.
    val latest = rememberUpdatedState(onClick)
    // Keyed on key alone: a new key unbinds the old one in onDispose before binding the new, so
    // the host never holds a stale key for this row.
    DisposableEffect(key) {
        rows.bind(key) { latest.value?.invoke() }
        onDispose { rows.unbind(key) }
    }
    // Bring the row into view while it holds the focused cursor.
    val focused = rows.focused && rows.cursor == key
    // Keyed on the focus flag, so bringIntoView runs once each time the row gains the cursor, not
    // on every recomposition.
    LaunchedEffect(focused) {
        if (focused) relocator.bringIntoView()
    }
    return this
        .onGloballyPositioned { coords ->
            rows.place(key, coords.positionInParent().y)
        }
        .bringIntoViewRequester(relocator)
}

/**
 * Keeps track of focusable Settings rows by their vertical position, the action bound to each row,
 * the row under the cursor and whether the list is focused.
 */
class TvSettingsRows {
    private val positions = mutableStateMapOf<String, Float>()
    /**
     * Actions are plain, not observable state, so rebinding never triggers recomposition.
     */
    private val actions = HashMap<String, () -> Unit>()

    var cursor by mutableStateOf<String?>(null)
    var focused by mutableStateOf(false)

    fun place(key: String, y: Float) {
        positions[key] = y
    }

    /**
     * Drops both the action and the position so a removed row leaves navigation order.
     */
    fun unbind(key: String) {
        actions.remove(key)
        positions.remove(key)
    }

    fun bind(key: String, action: () -> Unit) {
        actions[key] = action
    }

    /**
     * A null or unbound key does nothing.
     */
    fun activate(key: String?) {
        actions[key]?.invoke()
    }

    /**
     * Keys sorted top to bottom by their last placed y; rows never placed are left out.
     */
    fun ordered(): List<String> =
        positions.entries.sortedBy { it.value }.map { it.key }
}
