/*
 * Clears the loading flag only while the requested live category is still selected.
 */
package app.zaldebex.player.ui

internal class StreamsLoadingStop(
    private val viewModel: MainViewModel,
    private val categoryId: String?,
) {
    operator fun invoke() {
        if (viewModel.selectedLiveCategoryId == categoryId) {
            viewModel.isLoading = false
        }
    }
}
