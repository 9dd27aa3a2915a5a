/*
 * Sets the same fixed French error message when the series data is too large.
 */
package app.zaldebex.player.ui

private fun MainViewModel.reportSeriesTooLarge() {
    error = "Bibliothèque trop volumineuse pour la mémoire de cet appareil"
}
