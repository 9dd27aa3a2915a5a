/*
 * Sets the same fixed French error message when series details are too large.
 */
package app.zaldebex.player.ui

internal fun MainViewModel.reportSeriesDetailTooLarge() {
    error = "Bibliothèque trop volumineuse pour la mémoire de cet appareil"
}
