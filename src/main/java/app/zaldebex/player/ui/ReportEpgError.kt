/*
 * Stores an EPG failure's message as MainViewModel's error.
 */
package app.zaldebex.player.ui

internal fun MainViewModel.reportEpgError(e: Exception) {
    // A null message also overwrites any earlier error.
    error = e.message
}
