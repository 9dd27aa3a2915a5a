package app.zaldebex.player.ui

/** Sink: reports that the library is too large for the device's memory. */
internal class AllCategoriesMemoryError(private val model: MainViewModel) {
    fun run() {
        // A fixed user-facing French message, independent of the thrown error.
        model.error = "Bibliothèque trop volumineuse pour la mémoire de cet appareil"
    }
}
