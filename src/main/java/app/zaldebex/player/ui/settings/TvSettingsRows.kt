package app.zaldebex.player.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Keeps track of focusable Settings rows by their vertical position, the action bound to each row,
 * the row under the cursor and whether the list is focused.
 */
class TvSettingsRows {
    private val positions = mutableStateMapOf<String, Float>()
    /**
     * Actions are plain, not observable state, so rebinding never triggers recomposition.
     */
    private val actions = HashMap<String, () -> Unit>()

    var cursor by mutableStateOf<String?>(null)
    var focused by mutableStateOf(false)

    fun place(key: String, y: Float) {
        positions[key] = y
    }

    /**
     * Drops both the action and the position so a removed row leaves navigation order.
     */
    fun unbind(key: String) {
        actions.remove(key)
        positions.remove(key)
    }

    fun bind(key: String, action: () -> Unit) {
        actions[key] = action
    }

    /**
     * A null or unbound key does nothing.
     */
    fun activate(key: String?) {
        actions[key]?.invoke()
    }

    /**
     * Keys sorted top to bottom by their last placed y; rows never placed are left out.
     */
    fun ordered(): List<String> =
        positions.entries.sortedBy { it.value }.map { it.key }
}
