/*
 * Turns a per-channel key function into the index-based form that lazy lists take; the keys must
 * be unique across items.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.LiveStream

internal class ChannelItemKeyAt(
    private val key: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
