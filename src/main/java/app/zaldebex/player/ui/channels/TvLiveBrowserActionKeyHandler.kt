/*
 * Handles key events for the live browser's actions row. A confirm latch sees every event first,
 * and when it reports it handled one, the action named at actionCursor goes to invokeAction.
 * Otherwise key-down arrows move that shared cursor within actions, or send focus up to the
 * channels list.
 */
package app.zaldebex.player.ui.channels

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.vod.ConfirmLatch
import androidx.compose.runtime.MutableState

/** KeyHandler for the ACTIONS row: horizontal navigation between actions. */
internal class TvLiveBrowserActionKeyHandler(
    private val actionsLatch: ConfirmLatch,
    private val actions: List<String>,
    private val channelsFocusRequester: FocusRequester,
    private val actionCursor: MutableIntState,
    private val groups: List<Category>,
    private val groupsFocusRequester: FocusRequester,
    private val channel: LiveStream?,
    private val onGuide: (LiveStream?) -> Unit,
    private val onCatchup: (LiveStream?) -> Unit,
    private val onToggleFavorite: (LiveStream) -> Unit,
    private val showInfo: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val ev = keyEvent.nativeKeyEvent

        // getOrNull keeps an out-of-range cursor or an empty actions list from throwing; nothing
        // runs then, yet the event is still consumed whenever handle returns true.
        if (actionsLatch.handle(ev) { actions.getOrNull(readActionCursor(actionCursor))?.let { action -> invokeAction(groups, groupsFocusRequester, channel, onGuide, onCatchup, onToggleFavorite, showInfo, action) } }) return true

        if (ev.action != AndroidKeyEvent.ACTION_DOWN) return false
        return when (ev.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Clamped at lastIndex: with three actions the cursor stops at 2, and the key is
                // still consumed.
                if (readActionCursor(actionCursor) < actions.lastIndex) writeActionCursor(actionCursor, readActionCursor(actionCursor) + 1)
                true
            }

            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                if (readActionCursor(actionCursor) > 0) writeActionCursor(actionCursor, readActionCursor(actionCursor) - 1)
                true
            }

            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                // Focus moves only on the first press, so a held key does not repeat focus
                // requests.
                if (ev.repeatCount == 0) channelsFocusRequester.requestFocusSafely()
                true
            }

            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> true
            else -> false
        }
    }
}
