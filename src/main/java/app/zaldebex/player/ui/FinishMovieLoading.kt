package app.zaldebex.player.ui

/**
 * Only clears the spinner; any loaded list or error is left untouched.
 */
private fun MainViewModel.finishMovieLoading() {
    isLoading = false
}
