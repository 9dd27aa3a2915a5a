/*
 * Clears the loading flag without any playlist or category check.
 */
package app.zaldebex.player.ui

internal class SeriesDetailLoadingStop(private val viewModel: MainViewModel) {
    operator fun invoke() { viewModel.isLoading = false }
}
