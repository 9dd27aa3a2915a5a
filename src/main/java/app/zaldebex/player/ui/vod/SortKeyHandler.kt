package app.zaldebex.player.ui.vod

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.ui.requestFocusSafely
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/**
 * Sort-row keys: confirm applies the sort option under the cursor, left/right
 * move the cursor (DPAD_LEFT on the first option hands focus to the rail),
 * DPAD_DOWN hands focus to the grid, DPAD_UP is swallowed. Side effects come
 * in as plain callbacks; this class owns only key routing.
 */
internal class SortKeyHandler(
    private val sortLatch: ConfirmLatch,
    private val railFocusRequester: FocusRequester,
    private val gridFocusRequester: FocusRequester,
    private val onSortModeChange: (String) -> Unit,
    /**
     * Index into [SortOptions] of the highlighted option; LEFT/RIGHT step it
     * without wrapping.
     */
    private val sortCursor: MutableIntState,
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(event: ComposeKeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        if (sortLatch.handle(
                nativeEvent,
            ) {
                // The cursor is read when the latch fires, so it reflects any LEFT/RIGHT moves
                // made before the release.
                // Indexing assumes the cursor stays within SortOptions; the handlers here clamp it
                // to 0..lastIndex.
                onSortModeChange(SortOptions[sortCursor.intValue].first)
            }
        ) {
            return true
        }
        if (nativeEvent.action != KeyEvent.ACTION_DOWN) return false
        return when (nativeEvent.keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                sortCursor.intValue = (sortCursor.intValue + 1)
                    .coerceAtMost(SortOptions.lastIndex)
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // LEFT steps the cursor while above 0, including on repeats; only a fresh press at
                // index 0 leaves for the rail, so holding LEFT stops at the first option.
                if (sortCursor.intValue > 0) {
                    sortCursor.intValue = sortCursor.intValue - 1
                } else if (nativeEvent.repeatCount == 0) {
                    railFocusRequester.requestFocusSafely()
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // A held DOWN transfers focus once rather than on every repeat.
                if (nativeEvent.repeatCount == 0) {
                    gridFocusRequester.requestFocusSafely()
                }
                true
            }
            // UP is consumed so focus cannot leave the sort row upward.
            KeyEvent.KEYCODE_DPAD_UP -> {
                true
            }
            else -> false
        }
    }
}
