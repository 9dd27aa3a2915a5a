/*
 * Reads the current channel usage counts and the home category IDs, then passes both to the view
 * model to load top channels.
 */
package app.zaldebex.player

import androidx.compose.runtime.State

import app.zaldebex.player.data.model.Category
import app.zaldebex.player.ui.MainViewModel

internal suspend fun loadHomeTopChannels(
    viewModel: MainViewModel,
    channelUsage: State<Map<String, Int>>,
    homeCategories: List<Category>,
) {
    val usage = channelUsage.value
    // Converting to a set drops duplicate category IDs.
    val allowed = homeCategories.map { it.categoryId }.toSet()
    viewModel.loadTopChannels(usage, allowed)
}
