/*
 * Holds a channel's title, stream URL and image URL as an immutable value with structural
 * equality.
 */
package app.zaldebex.player.ui.main

data class DirectChannel(
    val title: String,
    val streamUrl: String,
    val imageUrl: String
)
