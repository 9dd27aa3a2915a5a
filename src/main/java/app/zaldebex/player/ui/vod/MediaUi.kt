package app.zaldebex.player.ui.vod

import android.view.KeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import app.zaldebex.player.ui.theme.panelBorder
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/** Key codes that confirm the item under the cursor on a remote. */
val ConfirmKeys: Set<Int> = setOf(
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER,
)

/** Sort modes of the media browsers: key and label, in cursor order. */
val SortOptions: List<Pair<String, String>> = listOf(
    "recent" to "Récent",
    "title" to "A–Z",
    "rating" to "Note",
)

/** Touch tap without making the row a focus target; remote keys stay with the panel's handler. */
fun Modifier.onTap(onClick: () -> Unit): Modifier =
    semantics { onClick { onClick(); true } }
        .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }

fun Modifier.onTap(onLongClickLabel: String?, onLongClick: () -> Unit, onClick: () -> Unit): Modifier =
    semantics {
        onClick { onClick(); true }
        onLongClick(label = onLongClickLabel) { onLongClick(); true }
    }.pointerInput(onClick, onLongClick) {
        detectTapGestures(onLongPress = { onLongClick() }, onTap = { onClick() })
    }

/** Scrolls only when the item at [index] is not wholly inside the viewport. */
suspend fun LazyListState.keepVisible(index: Int) {
    val info = layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.index == index }
    if (item == null) {
        scrollToItem(index)
        return
    }
    val overflowEnd = item.offset + item.size - info.viewportEndOffset
    val overflowStart = item.offset - info.viewportStartOffset
    if (overflowStart < 0) scrollBy(overflowStart.toFloat())
    else if (overflowEnd > 0) scrollBy(overflowEnd.toFloat())
}

private val MediaPrefix = Regex("^\\s*(\\|[A-Z0-9 ]{2,6}\\|\\s*|[A-Z]{2}\\s*[-:|]\\s+)")
private val MediaBrackets = Regex("\\[[^\\]]*]|\\(\\s*\\)")
private val MediaQualityWords =
    Regex("\\b(4K|UHD|FHD|HD|SD|HEVC|H\\.?265|2160p|1080p|720p)\\b", RegexOption.IGNORE_CASE)

/** Title without the panel's language prefix, bracket tags and quality words. */
fun mediaCleanTitle(name: String?): String {
    val raw = name.orEmpty().trim()
    val cleaned = raw
        .replace(MediaPrefix, "")
        .replace(MediaBrackets, " ")
        .replace(MediaQualityWords, " ")
        .replace(MediaBrackets, " ")
        .replace(Regex("\\s{2,}"), " ")
        .trim(' ', '-', '|', ':')
    return cleaned.ifEmpty { raw }
}

/** "4K", "FHD" or "HD" when the title names a quality, else null. */
fun mediaQualityTag(name: String?): String? {
    val text = name ?: return null
    fun has(pattern: String) = Regex("\\b($pattern)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)
    return when {
        has("4K|UHD|2160p") -> "4K"
        has("FHD|1080p") -> "FHD"
        has("HD|720p") -> "HD"
        else -> null
    }
}

/** Panel rating as one decimal ("7.5"); null when missing, unreadable or zero. */
fun mediaRatingLabel(rating: String?): String? {
    val value = rating?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: return null
    if (value <= 0.0) return null
    return String.format(Locale.US, "%.1f", value)
}

@Composable
fun MediaBadge(text: String, color: Color) {
    Surface(
        color = Color.Black.copy(alpha = 0.62f),
        shape = RoundedCornerShape(4.dp),
        border = BorderStroke(1.dp, color.copy(alpha = 0.8f))
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/** A 2:3 poster card with the title's quality and rating badges; [overlay] draws over the picture. */
@Composable
fun MediaPoster(imageUrl: String?, name: String?, rating: String?, selected: Boolean, overlay: @Composable BoxScope.() -> Unit) {
    val quality = remember(name) { mediaQualityTag(name) }
    val ratingLabel = remember(rating) { mediaRatingLabel(rating) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) MaterialTheme.colorScheme.primary else panelBorder,
                shape = RoundedCornerShape(12.dp)
            )
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        GlideImage(
            imageModel = { imageUrl },
            imageOptions = ImageOptions(contentScale = ContentScale.Crop),
            modifier = Modifier.fillMaxSize()
        )
        Row(
            Modifier.fillMaxWidth().padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            quality?.let { MediaBadge(it, MaterialTheme.colorScheme.primary) }
            Spacer(Modifier.weight(1f))
            ratingLabel?.let { MediaBadge("★ $it", Color(0xFFFFC229)) }
        }
        overlay()
    }
}
