/*
 * Clears the shared loading flag once series loading has ended.
 */
package app.zaldebex.player.ui

private fun MainViewModel.finishSeriesLoading() {
    isLoading = false
}
