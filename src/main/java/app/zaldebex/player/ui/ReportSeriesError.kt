/*
 * Shows the exception message as the error; a null message clears it.
 */
package app.zaldebex.player.ui

private fun MainViewModel.reportSeriesError(e: Exception) {
    error = e.message
}
