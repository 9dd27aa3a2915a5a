/*
 * Writes its own index into the shared focusedIndex when focus is gained; losing focus leaves it
 * unchanged.
 */
package app.zaldebex.player.ui.main

import androidx.compose.runtime.MutableIntState

internal class ResumeItemFocusListener(
    private val index: Int,
    private val focusedIndex: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) focusedIndex.intValue = index
    }
}
