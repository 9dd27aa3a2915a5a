package app.zaldebex.player.ui.vod

import android.view.KeyEvent
import app.zaldebex.player.ui.player.LONG_CONFIRM_MS

/**
 * Tells short and long presses of a confirm key apart from raw key events.
 *
 * The first `ACTION_DOWN` of a press arms the latch. When `onLongPress` is
 * given, the first key repeat while armed fires it and disarms, so the
 * release fires nothing more; otherwise the release fires `onLongPress` if
 * the key was held for at least 600 ms, or `onConfirm`. When `onLongPress`
 * is null, every press ends in `onConfirm` on release. [armed] is instance
 * state because key repeats arrive as separate `ACTION_DOWN` events.
 */
internal class ConfirmLatch {
    /**
     * True between a confirm key's first `ACTION_DOWN` and its release or
     * long-press.
     */
    var armed = false

    fun handle(
        event: KeyEvent,
        onLongPress: (() -> Unit)? = null,
        onConfirm: () -> Unit,
    ): Boolean {
        // Non-confirm keys return false so the caller's own routing sees them; every confirm
        // event, even one that fires nothing, is consumed.
        if (!ConfirmKeys.contains(event.keyCode)) return false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.repeatCount == 0) {
                    armed = true
                } else if (armed && onLongPress != null) {
                    // Key repeat while held: fire the long action once and
                    // disarm so the release can't also fire the short action.
                    armed = false
                    onLongPress()
                }
            }
            // An ACTION_UP with the latch disarmed was already handled by a repeat-fired long
            // press, or its ACTION_DOWN reached another handler, so it fires nothing.
            KeyEvent.ACTION_UP -> if (armed) {
                armed = false
                // With both callbacks set, a 600 ms hold fires the long action even when the
                // platform sent no repeat, e.g. down at 1000 and up at 1650.
                if (onLongPress != null &&
                    event.eventTime - event.downTime >= LONG_CONFIRM_MS
                ) {
                    // Held long enough without a repeat having fired it.
                    onLongPress()
                } else {
                    onConfirm()
                }
            }
        }
        // ACTION_MULTIPLE and other actions on a confirm key are also swallowed.
        return true
    }
}
