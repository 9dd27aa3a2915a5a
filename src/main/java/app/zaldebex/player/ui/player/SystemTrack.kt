/*
 * Holds one track's index, type code, language and MIME type.
 */
package app.zaldebex.player.ui.player

data class SystemTrack(val index: Int, val type: Int, val language: String, val mime: String)
