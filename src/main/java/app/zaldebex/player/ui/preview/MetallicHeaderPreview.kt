/*
 * Draws a static mock of a header bar for the Compose preview tool: a dark padded backdrop holds
 * an 80dp row painted with a five-stop vertical gray gradient. The row puts a title and a dimmed
 * time on the left and three icon buttons on the right. It holds no state, and every value is
 * fixed in place.
 */
package app.zaldebex.player.ui.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Cast
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The preview canvas is 1280 by 360 dp, and the header fills its width less 16dp of backdrop
 * padding on each side.
 */
@Preview(widthDp = 1280, heightDp = 360, name = "Metallic Header")
@Composable
fun MetallicHeaderPreview() {
    // 5-color vertical brushed metal
    val metal = Brush.linearGradient(
        colors = listOf(
            Color(0xFF2C2C2C),
            Color(0xFF4A4A4A),
            Color(0xFFE0E0E0),
            Color(0xFF757575),
            Color(0xFF1A1A1A)
        ),
        start = Offset(0f, 0f),
        end = Offset(0f, Float.POSITIVE_INFINITY)
    )

    // Dark app background around the header
    Box(Modifier.fillMaxWidth().background(Color(0xFF121212)).padding(16.dp)) {
        // Background comes before the horizontal padding, so the gradient covers the 24dp side
        // margins too. The brush's infinite end offset is resolved to the drawn height, so the
        // five stops spread over the full 80dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .background(metal)
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SpaceBetween in the outer row pins this column to the left edge and the icon group
            // to the right.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The explicit letterSpacing of 2sp overrides whatever spacing titleMedium
                // carries.
                Text(
                    "EXPLORER",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    letterSpacing = 2.sp
                )

                // At alpha 0.7 the time reads as secondary to the title.
                Text(
                    "20:50",
                    color = Color.White.copy(alpha = .7f),
                    style = MaterialTheme.typography.bodySmall
                )

            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Each onClick is empty, so tapping the buttons does nothing.
                IconButton(onClick = {}) { Icon(Icons.Outlined.BugReport, null, tint = Color.White) }
                IconButton(onClick = {}) { Icon(Icons.Outlined.Bookmarks, null, tint = Color.White) }
                IconButton(onClick = {}) { Icon(Icons.Outlined.Cast, null, tint = Color.White) }
            }
        }
    }
}
