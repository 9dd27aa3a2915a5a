package app.zaldebex.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Sidebar entry for one screen, for D-pad use: it is highlighted when selected or focused, and
 * RIGHT hands focus to the content via onMoveToContent.
 */
@Composable
private fun TvNavigationItem(
    screen: Screen,
    selected: Boolean,
    onClick: () -> Unit,
    requester: FocusRequester,
    onMoveToContent: (() -> Unit)? = null
) {
    // track if focused to show focus styles
    var isFocused by remember { mutableStateOf(false) }
    // Focus alone gets the same highlight as selection, so the item under the D-pad cursor is
    // always visible.
    val visuallyActive = selected || isFocused

    // clip comes before background so the fill takes the rounded shape.
    val baseModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 10.dp, vertical = 2.dp)
        .heightIn(min = 44.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(if (visuallyActive) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
        .then(
            // Add a focus ring for TV navigation
            Modifier.border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) MaterialTheme.colorScheme.primary else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
        )
        .focusRequester(requester)
        .onPreviewKeyEvent { keyEvent ->
            val native = keyEvent.nativeKeyEvent
            var consumed = false
            // Only the first key-down is handled, so held-key repeats and key-up events are never
            // consumed here.
            if (native.action == AndroidKeyEvent.ACTION_DOWN && native.repeatCount == 0) {
                when (native.keyCode) {
                    // LEFT is swallowed so focus cannot leave the sidebar towards the left edge.
                    AndroidKeyEvent.KEYCODE_DPAD_LEFT -> { consumed = true }
                    AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // RIGHT is consumed only when a callback exists; otherwise default focus
                        // search moves focus.
                        if (onMoveToContent != null) {
                            onMoveToContent()
                            consumed = true
                        }
                    }
                }
            }
            // Returning false lets normal handling, such as focus movement and click, see the
            // event.
            consumed
        }
        .onFocusChanged { isFocused = it.isFocused }
        .clickable(onClick = onClick)

    Box(
        modifier = baseModifier,
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = screen.icon,
                contentDescription = screen.label,
                tint = if (visuallyActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = screen.label,
                color = if (visuallyActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (visuallyActive) FontWeight.Bold else FontWeight.Medium,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
