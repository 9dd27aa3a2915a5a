package app.zaldebex.player.ui.channels

import app.zaldebex.player.data.model.Category

/**
 * Resolves the list key of the group at an index through [key].
 */
private class ChannelScreenItemKeyLambda(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>
) : (Int) -> Any {
    /**
     * The lookup throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
