package app.zaldebex.player.ui

/** Sink: forwards the exception message to the UI error state. */
internal class CategoriesError(
    private val model: MainViewModel,
    private val e: Exception,
) {
    fun run() {
        // A null message stores null as the error.
        model.error = e.message
    }
}
