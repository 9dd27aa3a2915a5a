package app.zaldebex.player.ui

/** Sink: clears the loading flag. */
internal class AllCategoriesLoadingDone(private val model: MainViewModel) {
    fun run() {
        // Clears the flag whether loading succeeded or failed.
        model.isLoading = false
    }
}
