/*
 * Sets a fixed out-of-memory error message, but only while the requested live category is still
 * selected.
 */
package app.zaldebex.player.ui

internal class StreamsMemoryError(
    private val viewModel: MainViewModel,
    private val categoryId: String?,
) {
    operator fun invoke() {
        if (viewModel.selectedLiveCategoryId == categoryId) {
            viewModel.error = "Bibliothèque trop volumineuse pour la mémoire de cet appareil"
        }
    }
}
