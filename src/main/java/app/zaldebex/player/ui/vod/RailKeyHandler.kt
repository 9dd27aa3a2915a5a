package app.zaldebex.player.ui.vod

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.requestFocusSafely
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/**
 * Category-rail keys: confirm activates the rail entry under the cursor,
 * up/down move the cursor, DPAD_LEFT reveals the navigation, and DPAD_RIGHT
 * selects the category under the cursor (unless it is already selected) and
 * hands focus to the grid. Side effects come in as plain callbacks; this
 * class owns only key routing.
 */
internal class RailKeyHandler(
    private val railLatch: ConfirmLatch,
    private val categories: List<Category>,
    private val onCategorySelected: (Category) -> Unit,
    private val gridFocusRequester: FocusRequester,
    private val onRevealNavigation: () -> Unit,
    private val activateRail: (Int) -> Unit,
    /**
     * Rail cursor: 0 is the header row, 1..N are the categories.
     */
    private val railCursor: MutableIntState,
    private val selectedCategoryId: String?,
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(event: ComposeKeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // No long-press callback is passed, so every confirm on the rail ends in a short
        // activation of the current cursor on release.
        if (railLatch.handle(nativeEvent) { activateRail(railCursor.intValue) }) return true
        // Key-up events for arrows fall through unconsumed; only ACTION_DOWN (including repeats)
        // moves or transfers focus.
        if (nativeEvent.action != KeyEvent.ACTION_DOWN) return false
        return when (nativeEvent.keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // The cursor may reach categories.size, the last category, since row 0 is the
                // header; with no categories it stays at 0.
                railCursor.intValue = (railCursor.intValue + 1)
                    .coerceAtMost(categories.size)
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                railCursor.intValue = (railCursor.intValue - 1)
                    .coerceAtLeast(0)
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Repeats are ignored so holding RIGHT does not reselect or keep re-requesting
                // grid focus once focus has left the rail.
                if (nativeEvent.repeatCount == 0) {
                    // Index 0 is the header row; `getOrNull` also covers a
                    // cursor past the end of the list.
                    categories.getOrNull(railCursor.intValue - 1)
                        ?.takeIf { it.categoryId != selectedCategoryId }
                        ?.let(onCategorySelected)
                    // Focus moves to the grid even on the header row or an already-selected
                    // category.
                    gridFocusRequester.requestFocusSafely()
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (nativeEvent.repeatCount == 0) {
                    // Only the first press reveals navigation, so holding LEFT fires it once.
                    onRevealNavigation()
                }
                true
            }
            else -> false
        }
    }
}
