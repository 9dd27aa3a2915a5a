/*
 * Renders the filter chip for one category in a lazy list, using a MutableState shared with the
 * caller that holds the selected category id. A click writes this chip's id into that state, so
 * every chip reading the same state recomposes and updates its highlight.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

import app.zaldebex.player.data.model.Category

internal class CategoryChipItem(
    private val items: List<Category>,
    private val selectedCategoryId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws.
        val category = items[index]
        val isSelected = category.categoryId == selectedCategoryId.value
        FilterChip(
            selected = isSelected,
            onClick = {
                selectedCategoryId.value = category.categoryId
            },
            label = {
                Text(
                    text = category.categoryName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }
}
