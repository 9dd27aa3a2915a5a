/*
 * Returns null for every channel, so channel items used with it share the same content type.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.LiveStream

internal object NullChannelContentType : (LiveStream) -> Any? {
    override fun invoke(stream: LiveStream): Any? = null
}
