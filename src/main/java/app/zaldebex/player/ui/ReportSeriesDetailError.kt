package app.zaldebex.player.ui

/**
 * Uses the raw exception message, which can be null, as the displayed error.
 */
private fun MainViewModel.reportSeriesDetailError(e: Exception) {
    error = e.message
}
