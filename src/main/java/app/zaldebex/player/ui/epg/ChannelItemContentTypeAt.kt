/*
 * Turns a per-channel content-type function into the index-based form that lazy lists take,
 * looking the channel up in items by position.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.LiveStream

internal class ChannelItemContentTypeAt(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
