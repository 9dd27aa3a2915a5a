/*
 * Draws one category entry as a clickable rounded surface whose fill and outline show selection,
 * with the label drawn inside by CategoryItemContent. LiveCategoryItem takes the category from the
 * list by index and compares that index with selectedCategoryIndex. It passes the selection flag
 * and the sizing values down to the label. categoryFocusOrder decides whether the row can take
 * focus, and a click hands the Category object, not its index, to onCategorySelected.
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
import androidx.compose.ui.unit.dp

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.theme.SurfaceDark
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// Row of the live category column; the row's category is items[index].
@Composable
internal fun LazyItemScope.LiveCategoryItem(
    items: List<Category>,
    selectedCategoryIndex: Int,
    isMobileEdition: Boolean,
    onCategorySelected: (Category) -> Unit,
    categoryColumnActive: Boolean,
    itemPaddingH: Float,
    itemPaddingV: Float,
    categoryFontSize: Long,
    index: Int,
) {
    // Indexed directly, so index must lie within items or this throws IndexOutOfBoundsException.
    val category = items[index]
    // Selection is by position only, so a selectedCategoryIndex of -1 highlights no row.
    val catSelected = index == selectedCategoryIndex
    // Selected fill is primary at 0.76 alpha while the category column is active and 0.46
    // otherwise; unselected rows use SurfaceDark at 0.35.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .focusProperties(categoryFocusOrder(isMobileEdition))
            .clickable { onCategorySelected(category) },
        shape = RoundedCornerShape(8.dp),
        color = if (catSelected) MaterialTheme.colorScheme.primary.copy(alpha = if (categoryColumnActive) 0.76f else 0.46f)
        else SurfaceDark.copy(alpha = 0.35f),
        border = if (catSelected && categoryColumnActive) {
            // The outline needs both selection and an active column, so a selected row in an
            // inactive column shows by fill alone.
            BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
        } else {
            null
        }
    ) {
        CategoryItemContent(
            category = category,
            itemPaddingH = itemPaddingH,
            itemPaddingV = itemPaddingV,
            categoryFontSize = categoryFontSize,
            catSelected = catSelected,
        )
    }
}

/**
 * Builds the focusProperties block for a row: isMobileEdition = true gives canFocus = false, so
 * directional focus cannot land on the row while clicks still reach it.
 */
internal fun categoryFocusOrder(isMobileEdition: Boolean): FocusProperties.() -> Unit = { canFocus = !isMobileEdition }

@Composable
internal fun CategoryItemContent(
    category: Category,
    itemPaddingH: Float,
    itemPaddingV: Float,
    categoryFontSize: Long,
    catSelected: Boolean,
) {
    // One line with ellipsis keeps long names from growing the row; bold marks the selected row,
    // and the Long size is narrowed with toInt before becoming sp.
    Text(
        category.categoryName,
        modifier = Modifier.padding(horizontal = itemPaddingH.dp, vertical = itemPaddingV.dp),
        color = Color.White,
        fontSize = categoryFontSize.toInt().sp,
        fontWeight = if (catSelected) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
