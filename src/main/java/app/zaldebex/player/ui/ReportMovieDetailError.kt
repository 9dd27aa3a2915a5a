/*
 * Shows the exception message as the error; a null message clears it.
 */
package app.zaldebex.player.ui

internal fun MainViewModel.reportMovieDetailError(e: Exception) {
    error = e.message
}
