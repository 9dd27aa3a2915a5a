/*
 * Decides for each key event in the channel column whether it is consumed, and returns true to
 * stop further handling. The confirm latch sees every event first, including key-up events. Only
 * key-down events it lets through reach the navigation branch. Up and down keys only rewrite the
 * shared channelCursor, which channelScrollEffect reads to scroll the list. Focus moves to other
 * columns only on a key's first press, so holding a key never carries focus away.
 */
package app.zaldebex.player.ui.channels

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.vod.ConfirmLatch

/** Channel column: confirm opens the channel, D-pad and page/channel keys move the cursor. */
internal class ChannelKeyHandler(
    private val legacy5: Boolean,
    private val channelsLatch: ConfirmLatch,
    private val streams: List<LiveStream>,
    private val actionsFocusRequester: FocusRequester,
    private val groupsFocusRequester: FocusRequester,
    private val isCompactLayout: Boolean,
    private val channel: LiveStream?,
    private val detailsFocusRequester: FocusRequester,
    private val onToggleFavorite: (LiveStream) -> Unit,
    private val onChannelSettled: (LiveStream) -> Unit,
    private val onOpenChannel: (LiveStream) -> Unit,
    private val isOpening: MutableState<Boolean>,
    private val settledId: MutableState<Int?>,
    private val channelCursor: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // With legacy5 a long press toggles the favorite of the current channel.
        val onLongPress: (() -> Unit)? = if (legacy5) { { channel?.let(onToggleFavorite) } } else null
        // If the latch reports that it handled the event, stop here; the confirm action it was
        // given opens the current channel only when one is set.
        if (channelsLatch.handle(event, onLongPress) { channel?.let { openChannel(onChannelSettled, onOpenChannel, isOpening, settledId, it) } }) return true
        // Non-down events the latch did not take are passed on to other handlers.
        if (event.action != AndroidKeyEvent.ACTION_DOWN) return false
        // Page and channel keys jump the cursor by 8 rows.
        val lastIndex = streams.lastIndex
        return when (event.keyCode) {
            AndroidKeyEvent.KEYCODE_PAGE_UP, AndroidKeyEvent.KEYCODE_CHANNEL_UP -> {
                // With an empty list lastIndex is -1, so the cursor is left alone but the key is
                // still consumed; a jump past the top stops at 0.
                if (lastIndex >= 0) channelCursor.intValue = (channelCursor.intValue - CHANNEL_PAGE).coerceAtLeast(0)
                true
            }
            AndroidKeyEvent.KEYCODE_PAGE_DOWN, AndroidKeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (lastIndex >= 0) channelCursor.intValue = (channelCursor.intValue + CHANNEL_PAGE).coerceAtMost(lastIndex)
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                if (channelCursor.intValue > 0) channelCursor.intValue = channelCursor.intValue - 1 // cursor move only, never loads
                true // consumed even at the top: focus never moves off the list
            }
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                // At the last row, or on an empty list where lastIndex is -1, a fresh press hands
                // focus to the actions bar; a held key stops at the bottom instead.
                if (channelCursor.intValue < lastIndex) channelCursor.intValue = channelCursor.intValue + 1 // cursor move only, never loads
                else if (event.repeatCount == 0) actionsFocusRequester.requestFocusSafely()
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                if (event.repeatCount == 0) groupsFocusRequester.requestFocusSafely()
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Details are reached only in the wide layout with a current channel; otherwise
                // RIGHT is consumed with no focus change.
                if (event.repeatCount == 0 && !isCompactLayout && channel != null) {
                    detailsFocusRequester.requestFocusSafely()
                }
                true
            }
            else -> false
        }
    }
}
