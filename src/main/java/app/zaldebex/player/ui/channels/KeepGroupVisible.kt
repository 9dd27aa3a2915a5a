/*
 * Scrolls the group list to the group cursor, but only while the groups panel has focus; when
 * legacy5 is set it repeats the scroll one frame later.
 */
package app.zaldebex.player.ui.channels

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.vod.keepVisible

private suspend fun keepGroupVisible(
    groups: List<Category>,
    groupListState: LazyListState,
    legacy5: Boolean,
    groupsFocused: MutableState<Boolean>,
    groupCursor: MutableIntState,
) {
  if (!readGroupsFocused(groupsFocused) || groups.isEmpty()) return
  // Clamping keeps the index valid if the list has shrunk, so a cursor of 9 with 4 groups becomes
  // 3.
  val cursor = readGroupCursor(groupCursor).coerceIn(0, groups.lastIndex)
  groupListState.keepVisible(cursor)
  if (legacy5) {
    // Scroll again after the next frame has been laid out.
    withFrameNanos {}
    groupListState.keepVisible(cursor)
  }
}
