/*
 * Normalizes a playlist host by trimming surrounding whitespace, nothing more.
 */
package app.zaldebex.player.ui

internal fun playlistConnectionHost(host: String): String =
    host.trim()
