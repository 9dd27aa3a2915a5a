/*
 * Renders one entry of a lazy group list as a rounded, clickable chip that is highlighted when its
 * group is the active one. The invoke operator looks up the category at the given index and
 * compares its id with the shared active-group state. On click, it writes the new active group,
 * clears the selected channel and then calls onGroupClick. Both mutable states are owned elsewhere
 * and passed in, so a click here changes what every other reader of those states sees.
 */
package app.zaldebex.player.ui.channels

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.theme.SurfaceDark

/**
 * Group list item: a clickable chip that selects its group and clears the selected channel.
 */
private class ChannelScreenItemContentLambda(
    private val items: List<Category>,
    private val onGroupClick: (Category) -> Unit,
    private val activeGroupIdState: MutableState<String?>,
    private val selectedChannelState: MutableState<LiveStream?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Selection is worked out again on each recomposition from the shared state and is not
        // stored, so when activeGroupIdState changes anywhere the chip restyles itself.
        val isSelected = category.categoryId == getActiveGroupId(activeGroupIdState)
        // The handler is remembered with category and onGroupClick as keys, so a new lambda is
        // built only when one of them changes. The two states are captured from the instance and
        // are not keys. The active group is set and the channel cleared before onGroupClick runs,
        // so the callback always runs after both state writes.
        val onClick = remember(category, onGroupClick) {
            {
                setActiveGroupId(activeGroupIdState, category.categoryId)
                setSelectedChannel(selectedChannelState, null)
                onGroupClick(category)
            }
        }
        // The clip uses the same 8dp rounded shape as the Surface, which keeps the click ripple
        // inside the rounded outline. A selected chip gets a primaryContainer fill and a 1dp
        // primary border; otherwise it is SurfaceDark with no border.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(8.dp),
            color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else SurfaceDark,
            border = if (isSelected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null
        ) {
            // One line with no soft wrap and an ellipsis, so a group name wider than the chip is
            // cut short with an ellipsis and the chip does not grow taller.
            Text(
                text = category.categoryName,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
                style = MaterialTheme.typography.labelLarge,
                color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )
        }
    }
}
