/*
 * Maps a lazy list index to a content type by applying contentType to the programme at that index.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.EpgProgram

class MobileCatchupItemsContentType(
    private val contentType: (EpgProgram) -> Any?,
    private val items: List<EpgProgram>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
