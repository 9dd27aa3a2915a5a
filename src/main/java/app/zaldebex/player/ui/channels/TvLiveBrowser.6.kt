package app.zaldebex.player.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.theme.FireRed
import app.zaldebex.player.ui.theme.PanelBorder
import app.zaldebex.player.ui.theme.SurfaceDark
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

@Composable
private fun TvChannelRow(
    stream: LiveStream,
    program: EpgProgram?,
    normalizeEpgText: (String) -> String,
    hdr: Boolean,
    focused: Boolean,
    selected: Boolean,
    highlightNumber: Boolean,
    onClick: () -> Unit
) {
    // The value is always 0.6 here, so the clamp never changes it, and both progress bars show the
    // same fill whether or not the row is focused.
    val progress = (0.6f).coerceIn(0f, 1f)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(7.dp))
            .clickable(onClick = onClick),
        color = when {
            focused -> SurfaceDark
            selected -> SurfaceDark.copy(alpha = 0.6f)
            else -> Color.Transparent
        }
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stream.num.toString().padStart(3, '0'),
                modifier = Modifier.width(52.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(SurfaceDark),
                contentAlignment = Alignment.Center
            ) {
                // The fixed 42 dp box keeps the row height steady. Fit scaling shows the whole
                // logo whatever its aspect ratio.
                GlideImage(
                    imageModel = { stream.streamIcon },
                    imageOptions = ImageOptions(contentScale = ContentScale.Fit),
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(Modifier.width(12.dp))
            // The weight makes this column take the leftover width, so the star and the trailing
            // bar keep their size and long text is ellipsized instead.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stream.name,
                    maxLines = if (focused) 2 else 1,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis
                )
                // A missing programme and a title that comes back blank both fall back to the same
                // placeholder text, so this line never renders empty.
                Text(
                    readableEpgText(program?.title, normalizeEpgText).ifBlank { "Programme non disponible" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
                // Barre de progression dans la chaîne focus
                if (focused) {
                    Spacer(Modifier.height(5.dp))
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        color = FireRed,
                        trackColor = PanelBorder
                    )
                }
            }
            // The star is drawn only for HDR streams, between the text column and the trailing
            // bar.
            if (hdr) {
                Text("★", modifier = Modifier.padding(horizontal = 8.dp), color = Color(0xFFFFC229))
            }
            // This is the reverse of the focused case. Exactly one bar is drawn per row: a short
            // 72 dp bar at the end when unfocused, or a full-width bar under the programme title
            // when focused.
            if (!focused) {
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .width(72.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    color = FireRed,
                    trackColor = PanelBorder
                )
            }
        }
    }
}
