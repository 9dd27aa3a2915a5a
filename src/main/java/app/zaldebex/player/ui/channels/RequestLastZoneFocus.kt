/*
 * Refocuses the last stored zone requester one frame later, but only when the infoClosed count is
 * above zero.
 */
package app.zaldebex.player.ui.channels

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import app.zaldebex.player.ui.requestFocusSafely

private suspend fun requestLastZoneFocus(
    infoClosed: MutableIntState,
    lastZone: MutableState<FocusRequester>,
) {
  if (readInfoClosed(infoClosed) > 0) {
    // Wait for the next frame before requesting focus.
    withFrameNanos {}
    readLastZone(lastZone).requestFocusSafely()
  }
}
