/*
 * Holds the title and image URL that a shelf card shows.
 */
package app.zaldebex.player.ui.main

data class ShelfItem(
    val title: String,
    val imageUrl: String
)
