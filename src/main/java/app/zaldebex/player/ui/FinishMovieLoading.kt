/*
 * Clears the shared loading flag once movie loading has ended.
 */
package app.zaldebex.player.ui

internal fun MainViewModel.finishMovieLoading() {
    isLoading = false
}
