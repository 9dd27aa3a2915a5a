package app.zaldebex.player.ui.channels

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import app.zaldebex.player.ui.requestFocusSafely

private suspend fun focusChannelsAfterFrame(channelsFocusRequester: FocusRequester) {
  // Wait for the next frame before requesting focus.
  withFrameNanos {}
  channelsFocusRequester.requestFocusSafely()
}
