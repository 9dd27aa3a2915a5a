/*
 * Maps remote shortcut keys on the channel screen to actions, and returns true only for keys it
 * handles. Each colour key and INFO passes a fixed label to invokeAction along with the current
 * channel and callbacks, so the label selects the action. Only the first key-down of a press
 * counts, so holding a key neither repeats an action nor types the same digit again.
 */
package app.zaldebex.player.ui.channels

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream

/**
 * Colour keys and INFO run the matching action-bar actions; digit keys append to the typed
 * channel number, keeping the last four digits.
 */
internal class NumberKeyHandler(
    private val groups: List<Category>,
    private val groupsFocusRequester: FocusRequester,
    private val channel: LiveStream?,
    private val onGuide: (LiveStream) -> Unit,
    private val onCatchup: (LiveStream) -> Unit,
    private val onToggleFavorite: (LiveStream) -> Unit,
    private val showInfo: MutableState<Boolean>,
    private val typedNumber: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // Up and auto-repeat events return false, even for keys handled here, so they pass on to
        // other handlers.
        if (event.action != AndroidKeyEvent.ACTION_DOWN || event.repeatCount != 0) return false
        return when (event.keyCode) {
            AndroidKeyEvent.KEYCODE_PROG_RED -> {
                invokeAction(groups, groupsFocusRequester, channel, onGuide, onCatchup, onToggleFavorite, showInfo, "Filtrer")
                true
            }
            AndroidKeyEvent.KEYCODE_PROG_GREEN -> {
                invokeAction(groups, groupsFocusRequester, channel, onGuide, onCatchup, onToggleFavorite, showInfo, "Guide")
                true
            }
            AndroidKeyEvent.KEYCODE_PROG_YELLOW -> {
                invokeAction(groups, groupsFocusRequester, channel, onGuide, onCatchup, onToggleFavorite, showInfo, "Rattrapage")
                true
            }
            AndroidKeyEvent.KEYCODE_PROG_BLUE -> {
                invokeAction(groups, groupsFocusRequester, channel, onGuide, onCatchup, onToggleFavorite, showInfo, "Favoris")
                true
            }
            AndroidKeyEvent.KEYCODE_INFO -> {
                invokeAction(groups, groupsFocusRequester, channel, onGuide, onCatchup, onToggleFavorite, showInfo, "Détails")
                true
            }
            in AndroidKeyEvent.KEYCODE_0..AndroidKeyEvent.KEYCODE_9 -> {
                // Android's digit key codes are consecutive, so subtracting KEYCODE_0 gives the
                // digit; for example KEYCODE_7 yields "7".
                val digit = (event.keyCode - AndroidKeyEvent.KEYCODE_0).toString()
                var number by typedNumber
                // Only the last four digits are kept: "1234" followed by 5 becomes "2345".
                number = (number + digit).takeLast(4)
                true
            }
            else -> false
        }
    }
}
