/*
 * Sets the channel cursor: when the active group changes it moves to the initially selected
 * channel, otherwise it stays where it is but is kept in range.
 */
package app.zaldebex.player.ui.channels

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zaldebex.player.data.model.LiveStream

private fun positionChannelCursor(
    streams: List<LiveStream>,
    activeGroupId: String?,
    positionedGroup: MutableState<String?>,
    initialSelectedChannelId: Int?,
    channelCursor: MutableIntState,
) {
  if (streams.isEmpty()) return
  if (readPositionedGroup(positionedGroup) != activeGroupId) {
    writePositionedGroup(positionedGroup, activeGroupId)
    // indexOfFirst gives -1 when that channel is not in this group, and the next line turns this
    // into row 0.
    val cursor = streams.indexOfFirst { it.streamId == initialSelectedChannelId }
    writeChannelCursor(channelCursor, cursor.coerceAtLeast(0))
  } else {
    writeChannelCursor(channelCursor, readChannelCursor(channelCursor).coerceIn(0, streams.lastIndex))
  }
}
