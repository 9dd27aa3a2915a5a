/*
 * Renders the filter chip for one channel in a lazy list. The selected id comes in as a plain
 * value, not state, so the highlight changes only when the caller recomposes with a new
 * selectedChannelId; a click just reports the channel through onChannelSelected.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import app.zaldebex.player.data.model.LiveStream

internal class ChannelChipItem(
    private val items: List<LiveStream>,
    private val selectedChannelId: Int?,
    private val onChannelSelected: (LiveStream) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws.
        val channel = items[index]
        val isSelected = channel.streamId == selectedChannelId
        FilterChip(
            selected = isSelected,
            onClick = { onChannelSelected(channel) },
            label = {
                Text(
                    text = channel.name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }
}
