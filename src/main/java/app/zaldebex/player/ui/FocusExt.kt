package app.zaldebex.player.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Pede foco ignorando qualquer exceção lançada por
 * `FocusRequester.requestFocus()` (por exemplo, quando o requester ainda não
 * está ligado a um nó de foco).
 */
fun FocusRequester.requestFocusSafely() {
    // Catches every Throwable, including Errors, so a failed focus request never stops the caller.
    try {
        requestFocus()
    } catch (_: Throwable) {
        // ignorado intencionalmente
    }
}

@JvmName("requestFocusSafelyOn")
fun requestFocusSafely(requester: FocusRequester) = requester.requestFocusSafely()
