/*
 * Waits two frames, then requests focus on the download target.
 */
package app.zaldebex.player

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import app.zaldebex.player.ui.requestFocusSafely

internal suspend fun requestDownloadFocus(downloadFocus: FocusRequester) {
    // Each withFrameNanos call suspends until the next frame.
    withFrameNanos { }
    withFrameNanos { }
    downloadFocus.requestFocusSafely()
}
