package app.zaldebex.player.ui

/** Sink: forwards the exception message to UI state. */
internal class AllCategoriesError(
    private val model: MainViewModel,
    private val e: Exception,
) {
    fun run() {
        // The message may be null, which leaves no text in the error state.
        model.error = e.message
    }
}
