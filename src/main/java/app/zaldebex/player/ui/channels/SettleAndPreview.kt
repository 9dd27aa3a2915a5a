/*
 * Marks a channel settled after 300 ms and sets it as the preview 600 ms after that, 900 ms in
 * all; a null channel does nothing.
 */
package app.zaldebex.player.ui.channels

import androidx.compose.runtime.MutableState

import app.zaldebex.player.data.model.LiveStream

import kotlinx.coroutines.delay

private suspend fun settleAndPreview(
    channel: LiveStream?,
    onChannelSettled: (LiveStream) -> Unit,
    settledId: MutableState<Int?>,
    previewId: MutableState<Int?>,
) {
  val stream = channel ?: return
  delay(300L)
  writeSettledId(settledId, stream.streamId)
  onChannelSettled(stream)
  delay(600L)
  writePreviewId(previewId, stream.streamId)
}
