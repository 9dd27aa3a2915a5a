package app.zaldebex.player.ui.channels

import androidx.compose.ui.focus.FocusRequester

import app.zaldebex.player.ui.requestFocusSafely

/**
 * Moves focus to the channel's action bar.
 */
private class LiveChannelActionBarFocusAction(private val actionBarFocusRequester: FocusRequester) : () -> Unit {
    /**
     * Focus is moved through requestFocusSafely, the same helper the red key uses for the group
     * list.
     */
    override fun invoke() = requestFocusSafely(actionBarFocusRequester)
}
