/*
 * Ends the view model's loading state by calling setLoading(false) when run.
 */
package app.zaldebex.player.ui

internal class FetchVodStreamsLoadingDone(
    private val viewModel: MainViewModel,
) {
    fun run() {
        viewModel.setLoading(false)
    }
}
