/*
 * Passes a caught exception's message, which may be null, to setError.
 */
package app.zaldebex.player.ui

internal class FetchVodStreamsErrorUpdate(
    private val viewModel: MainViewModel,
    private val e: Exception,
) {
    fun run() {
        viewModel.setError(e.message)
    }
}
