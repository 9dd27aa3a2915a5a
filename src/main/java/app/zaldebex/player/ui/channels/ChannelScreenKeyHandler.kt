/*
 * Maps TV remote key presses to channel-screen actions and returns whether each one was consumed,
 * which fits a KeyEvent-to-Boolean key handler. Only the first key-down of a press is acted on.
 * The colored keys act on the channel read from selectedChannelState. The info key and the digit
 * keys only write shared state, so the visible reaction belongs to whatever reads those states.
 */
package app.zaldebex.player.ui.channels

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.requestFocusSafely

/**
 * Handles remote shortcuts: red (groups), green (guide), yellow (catchup), blue (favorite),
 * info (program info) and digit keys for direct channel number entry.
 */
private class ChannelScreenKeyHandler(
    private val groups: List<Category>,
    private val isMobileEdition: Boolean,
    private val mobileGroupFocusRequester: FocusRequester,
    private val groupFocusRequester: FocusRequester,
    private val onGuideClick: (LiveStream) -> Unit,
    private val onCatchupClick: (LiveStream) -> Unit,
    private val onToggleFavorite: (LiveStream) -> Unit,
    private val selectedChannelState: MutableState<LiveStream?>,
    private val showProgramInfoState: MutableState<Boolean>,
    private val typedChannelNumberState: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Key-up events and auto-repeats of a held key return false without being handled, so each
        // press fires its action once; holding blue, for example, toggles the favorite only on the
        // first down event.
        if (nativeEvent.action != NativeKeyEvent.ACTION_DOWN || nativeEvent.repeatCount != 0) return false
        return when (nativeEvent.keyCode) {
            NativeKeyEvent.KEYCODE_PROG_RED -> {
                if (groups.isNotEmpty()) {
                    // Picks the mobile or the regular group requester by edition and requests
                    // focus only when groups exist. The key is consumed even when the list is
                    // empty.
                    requestFocusSafely(if (isMobileEdition) mobileGroupFocusRequester else groupFocusRequester)
                }
                true
            }
            // Green and blue are consumed even when no channel is selected; in that case they do
            // nothing.
            NativeKeyEvent.KEYCODE_PROG_GREEN -> {
                getSelectedChannel(selectedChannelState)?.let(onGuideClick)
                true
            }
            // A null tvArchive counts as 0. With tvArchive null or 0 the result is false and the
            // key goes on to other handlers; with 3, catchup opens and the result is true.
            NativeKeyEvent.KEYCODE_PROG_YELLOW -> {
                // Only consumed when the selected channel has an archive to open
                getSelectedChannel(selectedChannelState)?.takeIf { (it.tvArchive ?: 0) > 0 }?.let(onCatchupClick) != null
            }
            NativeKeyEvent.KEYCODE_PROG_BLUE -> {
                getSelectedChannel(selectedChannelState)?.let(onToggleFavorite)
                true
            }
            NativeKeyEvent.KEYCODE_INFO -> {
                setShowProgramInfo(showProgramInfoState, true)
                true
            }
            in NativeKeyEvent.KEYCODE_0..NativeKeyEvent.KEYCODE_9 -> {
                // KEYCODE_0 to KEYCODE_9 form one contiguous range, so subtracting KEYCODE_0 gives
                // the digit. takeLast(4) keeps the buffer at four characters, so "1234" followed
                // by 5 becomes "2345".
                val digit = (nativeEvent.keyCode - NativeKeyEvent.KEYCODE_0).toString()
                setTypedChannelNumber(
                    typedChannelNumberState,
                    (typedChannelNumberState.value + digit).takeLast(4)
                )
                true
            }
            else -> false
        }
    }
}
