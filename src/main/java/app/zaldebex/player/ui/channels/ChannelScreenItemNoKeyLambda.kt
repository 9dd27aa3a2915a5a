package app.zaldebex.player.ui.channels

import app.zaldebex.player.data.model.Category

/**
 * Content type of the group at an index; always null.
 */
private class ChannelScreenItemNoKeyLambda(private val items: List<Category>) : (Int) -> Any? {
    /**
     * items[index] still runs, so a bad index throws here just as the key lookup does.
     */
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
