/*
 * Object that ignores its Int argument and always returns null.
 */
package app.zaldebex.player.ui.player

// No-op Int callback.
internal object PlayerIndexSink : Function1<Int, Nothing?> {
    override fun invoke(it: Int): Nothing? = null
}
