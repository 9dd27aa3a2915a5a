package app.zaldebex.player.ui

/** Sink: sets the UI error message. */
internal class CatchupStreamsError(private val model: MainViewModel) {
    fun run() {
        // A fixed French message; the underlying exception is not exposed.
        model.error = "Impossible de charger les chaînes avec rattrapage"
    }
}
