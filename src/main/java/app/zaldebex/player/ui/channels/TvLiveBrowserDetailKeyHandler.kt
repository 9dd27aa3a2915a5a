/*
 * Drives a three-position cursor over the channel detail panel, where positions 0, 1 and 2 are
 * what the inline comments call Lancer, Favori and Rattrapage. Every event first goes to the
 * details confirm latch, whose block dispatches on the cursor. Other key-down events move the
 * cursor or pass focus to the channels list or the actions row. Cursor state lives in the shared
 * detailCursor, read and written through readDetailCursor and writeDetailCursor.
 */
package app.zaldebex.player.ui.channels

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.vod.ConfirmLatch

/** KeyHandler for the channel detail panel: Lancer / Favori / Rattrapage cursor. */
internal class TvLiveBrowserDetailKeyHandler(
    private val detailsLatch: ConfirmLatch,
    private val channelsFocusRequester: FocusRequester,
    private val catchupAvailable: Boolean,
    private val actionsFocusRequester: FocusRequester,
    private val channel: LiveStream?,
    private val onToggleFavorite: (LiveStream) -> Unit,
    private val detailCursor: MutableIntState,
    private val onChannelSettled: (LiveStream?) -> Unit,
    private val onOpenChannel: (LiveStream?) -> Unit,
    private val isOpening: MutableState<Boolean>,
    private val settledId: MutableState<Int?>,
    private val groups: List<Category>,
    private val groupsFocusRequester: FocusRequester,
    private val onGuide: (LiveStream?) -> Unit,
    private val onCatchup: (LiveStream?) -> Unit,
    private val showInfo: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val ev = keyEvent.nativeKeyEvent

        // Confirm : lance l'action sous le curseur (Lancer, Favori ou Rattrapage).
        if (detailsLatch.handle(ev) {
            // Any value other than 0 or 1 falls to the else branch, so an out-of-range cursor also
            // runs the Rattrapage action.
            when (readDetailCursor(detailCursor)) {
                // Opening and favouriting need a channel, so with a null channel these do nothing,
                // while the else branch still passes a possibly null channel to invokeAction.
                0 -> channel?.let { openChannel(onChannelSettled, onOpenChannel, isOpening, settledId, it) }
                1 -> channel?.let { onToggleFavorite(it) }
                else -> invokeAction(
                    groups, groupsFocusRequester, channel,
                    onGuide, onCatchup, onToggleFavorite, showInfo, "Rattrapage",
                )
            }
        }) return true

        // Only key-down events navigate; key-up events the latch did not take fall through
        // unconsumed.
        if (ev.action != AndroidKeyEvent.ACTION_DOWN) return false
        return when (ev.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                // L'ACTION Rattrapage (rangee 2) remonte a l'action Lancer.
                if (readDetailCursor(detailCursor) == 2) writeDetailCursor(detailCursor, 0)
                true
            }

            // Example: cursor 0 or 1 with catchup available jumps to 2; cursor 2, or no catchup,
            // hands focus to the actions row on the first press only.
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                // Rattrapage disponible -> curseur sur l'action Rattrapage ;
                // sinon focus sur la rangee ACTIONS.
                if (readDetailCursor(detailCursor) < 2 && catchupAvailable) writeDetailCursor(detailCursor, 2)
                else if (ev.repeatCount == 0) actionsFocusRequester.requestFocusSafely()
                true
            }

            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Lancer -> Favori.
                if (readDetailCursor(detailCursor) == 0) writeDetailCursor(detailCursor, 1)
                true
            }

            // From cursor 2, Left also leaves the panel, not only from 0.
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                // Favori revient a Lancer ; sinon on quitte le detail vers la liste des chaines.
                if (readDetailCursor(detailCursor) == 1) writeDetailCursor(detailCursor, 0)
                else if (ev.repeatCount == 0) channelsFocusRequester.requestFocusSafely()
                true
            }

            else -> false
        }
    }
}
