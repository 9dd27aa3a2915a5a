/*
 * Opens the live channel whose number was typed, after a 1.2-second wait, and clears the typed
 * text.
 */
package app.zaldebex.player.ui.channels

import androidx.compose.runtime.MutableState

import app.zaldebex.player.data.model.LiveStream

import kotlinx.coroutines.delay

internal suspend fun openTypedChannel(
    streams: List<LiveStream>,
    typedNumber: MutableState<String>,
    onChannelSettled: (LiveStream) -> Unit,
    onOpenChannel: (LiveStream) -> Unit,
    isOpening: MutableState<Boolean>,
    settledId: MutableState<Int?>,
) {
  if (readTypedNumber(typedNumber).isBlank()) return
  delay(1200L)
  // The text is read again after the delay so that any digits added meanwhile count; non-numeric
  // text gives null, matches no channel and is still cleared.
  val number = readTypedNumber(typedNumber).toIntOrNull()
  writeTypedNumber(typedNumber, "")
  streams
      .firstOrNull { number != null && it.num == number }
      ?.let { openChannel(onChannelSettled, onOpenChannel, isOpening, settledId, it) }
}
