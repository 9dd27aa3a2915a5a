package app.zaldebex.player.ui

import android.view.KeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalWindowInfo
import app.zaldebex.player.ui.vod.ConfirmLatch

/**
 * Configures a focusable zone for the TV D-pad: the zone is bound to [requester],
 * reports focus changes through [onFocusChange], and lets [latch] handle every key
 * first (confirm and long-press). Keys the latch does not consume are passed to
 * [onKey] on key-down only, with their key code and repeat count.
 */
internal fun Modifier.tvZone(
  requester: FocusRequester,
  latch: ConfirmLatch,
  onFocusChange: (Boolean) -> Unit,
  onLongPress: (() -> Unit)? = null,
  onConfirm: () -> Unit,
  onKey: (keyCode: Int, repeatCount: Int) -> Boolean
): Modifier = this
  .focusRequester(requester)
  .onFocusChanged { state ->
    if (!state.isFocused) {
      // Leaving the zone disarms the latch.
      latch.armed = false
    }
    // This is reported after any disarm, so the callback observes an already disarmed latch.
    onFocusChange(state.isFocused)
  }
  .onKeyEvent { event ->
    val native = event.nativeKeyEvent
    // The latch sees every event, including key-up, before anything else, so confirm and
    // long-press never reach onKey.
    if (latch.handle(native, onLongPress, onConfirm)) {
      return@onKeyEvent true
    }
    // Key-up and other actions are left unconsumed so they can propagate; onKey sees only
    // key-down.
    if (native.action != KeyEvent.ACTION_DOWN) {
      return@onKeyEvent false
    }
    onKey(native.keyCode, native.repeatCount)
  }
  .focusable()

/**
 * Re-establishes a D-pad focus anchor when the app window is focused while no
 * Compose zone is focused.
 */
@Composable
fun RestoreTvFocus(
  anyZoneFocused: Boolean,
  target: FocusRequester
) {
  val windowFocus = LocalWindowInfo.current.isWindowFocused
  LaunchedEffect(windowFocus, anyZoneFocused) {
    // Nothing is done while the window lacks focus or a zone already holds it; the effect restarts
    // when either changes.
    if (!windowFocus || anyZoneFocused) return@LaunchedEffect
    // Wait two frames before requesting focus.
    withFrameNanos {}
    // Two frames give newly composed zones time to attach their requesters before focus is
    // requested.
    withFrameNanos {}
    requestFocusSafely(target)
  }
}
