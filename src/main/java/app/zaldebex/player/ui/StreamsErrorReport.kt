/*
 * Shows the exception's message as the error, but only if the requested live category is still
 * selected.
 */
package app.zaldebex.player.ui

internal class StreamsErrorReport(
    private val viewModel: MainViewModel,
    private val categoryId: String?,
    private val e: Exception,
) {
    operator fun invoke() {
        if (viewModel.selectedLiveCategoryId == categoryId) {
            viewModel.error = e.message
        }
    }
}
