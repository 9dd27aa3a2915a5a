/*
 * Shows a settings screen for reordering and hiding the categories of one of three content tabs.
 * The screen keeps only two pieces of its own state: the id of the row being repositioned and the
 * text typed for its new place. Tapping a row number sets both and opens a dialog. That dialog
 * checks the text with listPosition and turns a valid 1-based position into a relative move. The
 * visibility icons and the show-all and hide-all buttons pass ids or the tab name straight to
 * their callbacks.
 */
package app.zaldebex.player.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.zaldebex.player.data.model.Category

/**
 * Lists the categories of currentTab in the given order, hidden ones included. Every change goes
 * out through the callbacks, so the screen updates only when the caller passes new data.
 */
@Composable
fun ListManagementScreen(
    categories: List<Category>,
    hiddenIds: List<String>,
    currentTab: String,
    onTabChange: (String) -> Unit,
    onToggleVisibility: (String) -> Unit,
    onMoveCategory: (catId: String, delta: Int) -> Unit,
    onShowAll: (String) -> Unit,
    onHideAll: (String) -> Unit,
) {
    // Keyed on currentTab so switching tabs drops an open edit whose id belongs to the other
    // list.
    var editingId by remember(currentTab) { mutableStateOf<String?>(null) }
    // Not keyed on currentTab, but every row tap writes this text at the same moment it sets
    // editingId, so the dialog never opens with text left from an earlier edit.
    var positionText by remember { mutableStateOf("") }
    // This is -1 when nothing is being edited or when the edited id is no longer in the list
    // passed in, and the dialog below then stays closed.
    val editingIndex = categories.indexOfFirst { it.categoryId == editingId }

    // Both checks are needed because editingIndex is used to compute the move delta, and it must
    // point at a real row.
    if (editingId != null && editingIndex >= 0) {
        // This is recomputed on each recomposition, so emptying the field or typing a number above
        // categories.size at once gives null, which marks the field as an error and disables OK.
        val parsedPos = listPosition(positionText, categories.size)
        val dialogIsError = parsedPos == null
        // OK sends a delta rather than a target, computed as the typed position minus 1 minus the
        // current index. For example, the row at index 4 (shown as 5) with 2 typed gives 2 - 1 - 4
        // = -3, three places up, and confirming the prefilled number gives 0. The field accepts
        // only edits of at most six digits and leaves the text unchanged otherwise. The
        // parsedPos!! runs only from the OK button, which is enabled just when parsedPos is not
        // null.
        AlertDialog(
            onDismissRequest = { editingId = null },
            title = { Text("Changer la position") },
            text = {
                OutlinedTextField(
                    value = positionText,
                    onValueChange = {
                        if (it.length <= 6 && it.all { c -> c.isDigit() }) positionText = it
                    },
                    label = { Text("Numéro de 1 à ${categories.size}") },
                    isError = dialogIsError,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onMoveCategory(editingId!!, parsedPos!! - 1 - editingIndex)
                        editingId = null
                    },
                    enabled = parsedPos != null
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { editingId = null }) { Text("Annuler") }
            },
        )
    }

    // A fixed header of title, tab chips, bulk buttons and spacer comes first, then one card per
    // category.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text(
                text = "Gestion des listes",
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // Selector de tipo
        item {
            // Exactly one chip appears selected when currentTab equals one of the three values.
            // Any other value leaves them all unselected.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first value of each pair is what onTabChange receives and what
                // currentTab is compared with.
                listOf("live" to "DIRECT", "vod" to "FILMS", "series" to "SÉRIES")
                    .forEach { (value, label) ->
                        FilterChip(
                            selected = currentTab == value,
                            onClick = { onTabChange(value) },
                            label = { Text(label) },
                        )
                    }
            }
        }

        // Bouton tout afficher / tout masquer
        item {
            // Both buttons get equal weight, so they split the row width in half.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This passes the tab name rather than ids, so the caller decides which categories
                // it covers.
                OutlinedButton(
                    onClick = { onShowAll(currentTab) },
                    modifier = Modifier.weight(1f),
                ) { Text("Tout afficher") }
                // This mirrors the show-all button, again passing only currentTab.
                OutlinedButton(
                    onClick = { onHideAll(currentTab) },
                    modifier = Modifier.weight(1f),
                ) { Text("Tout masquer") }
            }
        }

        item { Spacer(modifier = Modifier.height(8.dp)) }

        // The empty message is an extra item. With no categories, items(count = 0) below adds
        // nothing, so this message is the only content after the header.
        if (categories.isEmpty()) {
            item {
                Text(
                    text = "Aucune catégorie disponible",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            }
        }

        // Rows are addressed by index with no stable key, so the number each row shows is its
        // position in the current list order.
        items(
            count = categories.size,
        ) { index ->
            val cat = categories[index]
            // Hidden categories stay in the list, so they can still be reordered and shown again.
            // Being hidden only changes their colour and icon.
            val isHidden = cat.categoryId in hiddenIds
            Card(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Numéro modifiable
                    TextButton(onClick = {
                        editingId = cat.categoryId
                        positionText = (index + 1).toString()
                    }) {
                        // This shows the same 1-based number that the dialog prefills, so the
                        // label and the typed position share one numbering.
                        Text(
                            text = "${index + 1}",
                        )
                    }
                    // The weight makes the name take the space left between the number and the
                    // icon.
                    Text(
                        text = cat.categoryName,
                        color = if (isHidden) MaterialTheme.colorScheme.onSurfaceVariant
                                else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f),
                    )
                    // Afficher / masquer
                    IconButton(onClick = { onToggleVisibility(cat.categoryId) }) {
                        // The icon shows the current state, while the description names the action
                        // a tap would perform.
                        Icon(
                            imageVector = if (isHidden) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (isHidden) "Afficher" else "Masquer",
                        )
                    }
                }
            }
        }
    }
}

/** The 1-based position typed in the dialog, or null when it is not a number within 1..size. */
internal fun listPosition(text: String, size: Int): Int? = text.toIntOrNull()?.takeIf { it in 1..size }
