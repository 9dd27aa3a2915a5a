/*
 * Sets a fixed French error message when the movie library is too large.
 */
package app.zaldebex.player.ui

internal fun MainViewModel.reportMovieTooLarge() {
    error = "Bibliothèque trop volumineuse pour la mémoire de cet appareil"
}
