/*
 * Object that ignores its String argument and always returns null.
 */
package app.zaldebex.player.ui.player

// No-op String callback.
internal object PlayerStringSink : Function1<String, Nothing?> {
    override fun invoke(it: String): Nothing? = null
}
