package app.zaldebex.player.ui.channels

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.theme.FireRed
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.focusGlow
import app.zaldebex.player.ui.vod.onTap

@Composable
private fun tabLabel(name: String) {
    // Accent-coloured marker followed by the tab name; the Détails tab shows "INFO" instead of a dot.
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Matched on exact label text, so a renamed tab silently falls back to the dot and the
        // primary accent.
        val dot = if (name == "Détails") "INFO" else "●"
        // Fixed accents per tab; any other tab follows the theme primary.
        val accent =
            when (name) {
                "Guide" -> Color(0xFF1AC763)
                "Favoris" -> Color(0xFF1877F2)
                "Filtrer" -> FireRed
                "Rattrapage" -> Color(0xFFFFC229)
                else -> MaterialTheme.colorScheme.primary
            }
        // Marker and label use separate colours: the marker carries the tab accent, the name stays
        // neutral.
        Text(text = dot, style = MaterialTheme.typography.titleLarge, color = accent)
        Spacer(Modifier.width(6.dp))
        Text(name, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun TvChannelRow(
    stream: LiveStream,
    airing: EpgProgram?,
    displayName: (String) -> String,
    selected: Boolean,
    focused: Boolean,
    showProgress: Boolean,
    watching: Boolean = false,
    onActivate: () -> Unit,
) {
    // Keyed on airing, so the fraction is recomputed only when the programme object changes, not
    // as time passes; the bar stays at the value from the last recomposition that saw a new
    // programme.
    val progress = remember(airing) { programProgress(airing) }
    // The selected tint is translucent so the surface behind still shows through; unselected rows
    // use the opaque surfaceVariant.
    val container =
        if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.42f) else MaterialTheme.colorScheme.surfaceVariant
    // Both states use a 1dp stroke so selecting a row changes only colour, never the row's size or
    // the layout of its neighbours.
    val border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else BorderStroke(1.dp, PanelBorder.copy(alpha = 0.65f))
    // The clip shape matches the Surface shape so the tap ripple and focus glow follow the same
    // 10dp rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .focusGlow(focused)
            .clip(RoundedCornerShape(10.dp))
            .onTap(onActivate),
        shape = RoundedCornerShape(10.dp),
        color = container,
        border = border,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            channelLogoDot(
                url = stream.streamIcon,
                name = displayName(stream.name),
                color = MaterialTheme.colorScheme.primary,
                size = 42.dp,
            )

            Spacer(Modifier.width(8.dp))

            // Text block takes all remaining width.
            Column(modifier = Modifier.weight(1f)) {
                // displayName is applied here and for the logo, so both show the same transformed
                // name.
                Text(
                    displayName(stream.name),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (watching) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (watching) FontWeight.Bold else FontWeight.Medium,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp),
                )
                // A null airing or a null title both fall back to the dash, so the second line is
                // always present and rows keep a uniform height.
                val now = airing?.title
                Text(
                    now ?: "—",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Both conditions are needed: with no airing programme there is nothing to
                // measure, so the bar is dropped and the row keeps its two-line height.
                if (showProgress && airing != null) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().height(2.dp),
                        trackColor = MaterialTheme.colorScheme.outlineVariant,
                    )
                }
            }

            // The trailing slot is always reserved so the text never reflows: ✓ when watching, › otherwise.
            Box(
                modifier = Modifier.width(8.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Only the watched channel gets the check icon with a spoken description; every
                // other row shows the plain chevron.
                if (watching) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = "En cours",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(18.dp),
                    )
                } else {
                    Text(
                        "›",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 18.sp,
                    )
                }
            }
        }
    }
}
