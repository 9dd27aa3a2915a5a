package app.zaldebex.player.ui.channels

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos

import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.vod.keepVisible

/**
 * LaunchedEffect body that settles the channel list on the cursor. With legacy5 the scroll is
 * re-asserted once more after waiting one frame.
 */
internal suspend fun channelScrollEffect(
    streams: List<LiveStream>,
    channelListState: LazyListState,
    legacy5: Boolean,
    channelCursor: MutableIntState,
) {
    // An empty list has no row to scroll to, and coerceIn would get an empty range (0..-1) and
    // throw.
    if (streams.isEmpty()) return
    // The cursor may point past the end after the list shrinks; clamping keeps the scroll target a
    // real row.
    val target = channelCursor.intValue.coerceIn(0, streams.lastIndex)
    channelListState.keepVisible(target)
    if (legacy5) {
        withFrameNanos { }
        channelListState.keepVisible(target)
    }
}
