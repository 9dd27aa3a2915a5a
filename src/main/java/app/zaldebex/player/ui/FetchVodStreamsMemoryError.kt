package app.zaldebex.player.ui

/**
 * Reports that the VOD library is too large for this device's memory.
 */
internal class FetchVodStreamsMemoryError(
    private val viewModel: MainViewModel,
) {
    fun run() {
        // Fixed French message, shown instead of the exception text.
        viewModel.setError("Bibliothèque trop volumineuse pour la mémoire de cet appareil")
    }
}
