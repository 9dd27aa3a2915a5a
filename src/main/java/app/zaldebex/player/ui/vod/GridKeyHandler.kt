package app.zaldebex.player.ui.vod

import android.view.KeyEvent
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.ui.requestFocusSafely
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/**
 * Poster-grid keys: confirm opens the entry under the cursor, DPAD_UP on the
 * first row hands focus to the sort row, DPAD_LEFT on the first column hands
 * focus to the rail, DPAD_RIGHT stops at the last column (never wraps to the
 * next row), DPAD_DOWN moves a row or to the last entry, and page/channel
 * keys move the cursor three rows at a time. Side effects come in as plain
 * callbacks; this class owns only key routing.
 */
internal class GridKeyHandler<T>(
    private val gridLatch: ConfirmLatch,
    private val entries: List<T>,
    private val columns: Int,
    private val cursor: Int,
    private val onCursorIndexChange: (Int) -> Unit,
    private val railFocusRequester: FocusRequester,
    private val sortFocusRequester: FocusRequester,
    private val onEntryClick: (T) -> Unit,
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(event: ComposeKeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        if (gridLatch.handle(nativeEvent) {
                // getOrNull keeps an empty or stale cursor from throwing; confirm then does
                // nothing.
                entries.getOrNull(cursor)?.let(onEntryClick)
            }
        ) {
            return true
        }
        if (nativeEvent.action != KeyEvent.ACTION_DOWN) return false
        val last = entries.lastIndex

        // One page is three rows, e.g. 15 entries with 5 columns.
        val pageStep = columns * 3
        return when (nativeEvent.keyCode) {
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                // Clamped to 0, so PAGE_UP from index 7 with 5 columns lands on 0, not -8.
                if (last >= 0) onCursorIndexChange((cursor - pageStep).coerceAtLeast(0))
                true
            }
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (last >= 0) onCursorIndexChange((cursor + pageStep).coerceAtMost(last))
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // cursor % columns == columns - 1 marks the rightmost column, so RIGHT never wraps
                // into the next row.
                if (cursor < last && cursor % columns != columns - 1) {
                    onCursorIndexChange(cursor + 1)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // In the first column or on an empty grid LEFT exits to the rail, but only on a
                // fresh press so holding LEFT does not bounce focus.
                if (entries.isNotEmpty() && cursor % columns != 0) {
                    onCursorIndexChange(cursor - 1)
                } else if (nativeEvent.repeatCount == 0) {
                    railFocusRequester.requestFocusSafely()
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // With columns 4 and 10 entries, DOWN from 5 goes to 9.
                if (cursor + columns <= last) {
                    onCursorIndexChange(cursor + columns)
                } else if (last >= 0 && cursor / columns < last / columns) {
                    onCursorIndexChange(last)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // The first row, or an empty grid, hands focus up to the sort row on a fresh
                // press.
                if (entries.isNotEmpty() && cursor >= columns) {
                    onCursorIndexChange(cursor - columns)
                } else if (nativeEvent.repeatCount == 0) {
                    sortFocusRequester.requestFocusSafely()
                }
                true
            }
            else -> false
        }
    }
}
