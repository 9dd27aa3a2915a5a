/*
 * Starts the relay on the playback URL's current value, suspending until it returns.
 */
package app.zaldebex.player.ui.player

import androidx.compose.runtime.MutableState

internal suspend fun startRelay(
    relay: SystemPlaybackRelay,
    playbackUrl: MutableState<String>,
) = relay.start(playbackUrl.value)
