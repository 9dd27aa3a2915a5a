/*
 * Draws one channel entry as a clickable rounded surface holding an optional favorite star, the
 * channel name and, when present, a trimmed program title beneath it. LiveChannelItem reads the
 * name, favorite flag and title from three parallel lists at the same index and derives selection
 * from selectedIndex. It then picks fill alpha and border from the selection, mobile-edition and
 * category-column flags. ChannelItemContent only lays out what it is given, channelFocusOrder
 * decides focusability, and a click reports the index rather than the name.
 */
package app.zaldebex.player.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.zaldebex.player.ui.theme.SurfaceDark
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// Row of the live channel list; the row's channel name is items[index], with its
// favorite flag and current program title taken from the lists at the same index.
@Composable
internal fun LazyItemScope.LiveChannelItem(
    items: List<String>,
    selectedIndex: Int,
    favoriteStates: List<Boolean>,
    programTitles: List<String>,
    isMobileEdition: Boolean,
    onChannelSelected: (Int) -> Unit,
    categoryColumnActive: Boolean,
    itemPaddingH: Float,
    itemPaddingV: Float,
    starFontSize: Long,
    channelFontSize: Long,
    programFontSize: Long,
    index: Int,
) {
    // Only items is indexed directly; an index outside it throws IndexOutOfBoundsException.
    val channelName = items[index]
    val isSelected = index == selectedIndex
    // favoriteStates may be shorter than items: getOrNull turns a missing entry into not-favorite
    // instead of throwing.
    val isFavorite = favoriteStates.getOrNull(index) == true
    // A missing or whitespace-only title becomes empty, which later suppresses the program line.
    val programTitle = programTitles.getOrNull(index)?.trim().orEmpty()
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .focusProperties(channelFocusOrder(isMobileEdition))
            .clickable { onChannelSelected(index) },
        shape = RoundedCornerShape(10.dp),
        color = if (isSelected) {
            // The selected row is dimmed while the category column is active.
            val selectedAlpha = when {
                // Mobile checks come first, so a mobile row with the category column active gets
                // 0.50, not the 0.42 of the third branch.
                isMobileEdition && categoryColumnActive -> 0.50f
                isMobileEdition -> 1.0f
                categoryColumnActive -> 0.42f
                else -> 0.76f
            }
            MaterialTheme.colorScheme.primary.copy(alpha = selectedAlpha)
        } else {
            // Unselected rows ignore every flag and keep a fixed SurfaceDark fill at 0.45 alpha.
            SurfaceDark.copy(alpha = 0.45f)
        },
        border = when {
            // Branch order matters: an active category column removes the border even on mobile,
            // so the white 2 dp outline appears only while the column is inactive.
            isSelected && categoryColumnActive -> null
            isSelected && isMobileEdition -> BorderStroke(2.dp, Color.White)
            isSelected -> BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
            else -> null
        }
    ) {
        ChannelItemContent(
            itemPaddingH = itemPaddingH,
            itemPaddingV = itemPaddingV,
            isFavorite = isFavorite,
            starFontSize = starFontSize,
            isSelected = isSelected,
            channelFontSize = channelFontSize,
            channelName = channelName,
            programTitle = programTitle,
            programFontSize = programFontSize,
        )
    }
}

/**
 * Same rule as categoryFocusOrder: rows on the mobile edition cannot take focus but stay
 * clickable.
 */
internal fun channelFocusOrder(isMobileEdition: Boolean): FocusProperties.() -> Unit = { canFocus = !isMobileEdition }

@Composable
internal fun ChannelItemContent(
    itemPaddingH: Float,
    itemPaddingV: Float,
    isFavorite: Boolean,
    starFontSize: Long,
    isSelected: Boolean,
    channelFontSize: Long,
    channelName: String,
    programTitle: String,
    programFontSize: Long,
) {
    Row(
        modifier = Modifier.padding(horizontal = itemPaddingH.dp, vertical = itemPaddingV.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The star sits before the text column, so favorite names are shifted right by the star's
        // width.
        if (isFavorite) Text("★ ", color = Color(0xFFFFC229), fontSize = starFontSize.toInt().sp)
        Column {
            Text(
                channelName,
                color = Color.White,
                fontSize = channelFontSize.toInt().sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With an empty title the name stands alone, making the row shorter than rows that
            // show a program line.
            if (programTitle.isNotEmpty()) {
                Text(
                    programTitle,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = programFontSize.toInt().sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
