/*
 * Draws one category card on the shelf and tracks its focus, which changes the border and label
 * brightness. Focus is kept in local state that onFocusChanged writes and the card and label read.
 * Clicking passes the category id to the caller. Usage counts come from a map keyed by category
 * id.
 */
package app.zaldebex.player.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zaldebex.player.R
import app.zaldebex.player.data.model.Category

@Composable
internal fun CategoryShelfItem(
    category: Category,
    index: Int,
    categoryUsage: Map<String, Int>,
    onCategoryClick: (String) -> Unit,
    cardWidth: Dp,
) {
    // A category with no entry in the map counts as 0, which hides the usage line below.
    val usageCount = categoryUsage[category.categoryId] ?: 0
    val vector = liveCategoryIcon(category.categoryName)
    // Starts unfocused on first composition and is reset if this item leaves composition.
    var isFocused by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .onFocusChanged { isFocused = it.isFocused }
            .clickable { onCategoryClick(category.categoryId) }
            .width(cardWidth),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val cardRadius = 12.dp
        // Built here because it needs the theme's primary colour; when unfocused an empty Modifier
        // adds nothing.
        val borderModifier = if (isFocused) Modifier.border(
            width = 3.dp,
            color = MaterialTheme.colorScheme.primary,
            shape = RoundedCornerShape(cardRadius),
        ) else Modifier

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(84.dp)
                .clip(RoundedCornerShape(cardRadius))
                .then(borderModifier),
            contentAlignment = Alignment.Center,
        ) {
            // Box children draw in order, so the poster is at the bottom, then the tint, then the
            // icon and the number.
            Image(
                painter = painterResource(R.drawable.zaldebex_category_poster),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.72f,
            )
            // Category-coloured wash over the poster, at 22% alpha so the poster still shows
            // through.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(liveCategoryIconColor(category.categoryName).copy(alpha = 0.22f)),
            )
            Icon(
                imageVector = vector,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(36.dp),
            )
            // Shows a one-based position in the top-left corner, for example index 0 shows "1".
            Text(
                text = "${index + 1}",
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(7.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = category.categoryName,
            color = if (isFocused) Color.White else Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
        )
        // Shown only for counts of at least 1, so unused categories have no second line.
        if (usageCount > 0) {
            Text(
                text = "$usageCount accès",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
