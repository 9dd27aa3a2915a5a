/*
 * Routes key events in the group column and returns true when consumed. The confirm latch gets the
 * first look, and its confirm selects whatever group groupCursor points at. Up and down only
 * rewrite the shared groupCursor, so browsing loads nothing and a group is chosen only on confirm
 * or RIGHT. Focus changes fire only on a key's first press.
 */
package app.zaldebex.player.ui.channels

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.vod.ConfirmLatch

/** Group column: UP/DOWN only move the cursor; confirm or RIGHT selects the group under it. */
internal class GroupKeyHandler(
    private val groupsLatch: ConfirmLatch,
    private val groups: List<Category>,
    private val actionsFocusRequester: FocusRequester,
    private val onGroupSelected: (Category) -> Unit,
    private val channelsFocusRequester: FocusRequester,
    private val onRevealNavigation: () -> Unit,
    private val groupCursor: MutableIntState,
    private val activeGroupId: String?,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        if (groupsLatch.handle(event) {
                // getOrNull turns confirm into a no-op when the cursor is outside the list, for
                // example when there are no groups.
                groups.getOrNull(groupCursor.intValue)?.let(onGroupSelected)
            }
        ) return true
        if (event.action != AndroidKeyEvent.ACTION_DOWN) return false
        return when (event.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                if (groupCursor.intValue > 0) {
                    groupCursor.intValue = groupCursor.intValue - 1 // cursor move only, never loads
                }
                true // consumed even at the top: focus never moves off the list
            }
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                // On the last group, or with an empty list where lastIndex is -1, a fresh press
                // hands focus to the actions bar.
                if (groupCursor.intValue < groups.lastIndex) {
                    groupCursor.intValue = groupCursor.intValue + 1 // cursor move only, never loads
                } else if (event.repeatCount == 0) {
                    actionsFocusRequester.requestFocusSafely()
                }
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                if (event.repeatCount == 0) onRevealNavigation()
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (event.repeatCount == 0) {
                    val group = groups.getOrNull(groupCursor.intValue)
                    // Choosing the group that is already active is skipped, but focus still moves
                    // to the channels; confirm through the latch has no such check.
                    if (group != null && group.categoryId != activeGroupId) onGroupSelected(group)
                    channelsFocusRequester.requestFocusSafely()
                }
                true
            }
            else -> false
        }
    }
}
