/*
 * A String callback that ignores its value and always returns null.
 */
package app.zaldebex.player.ui.player

internal object NoOpStringCallback : (String) -> Nothing? {
    override fun invoke(value: String): Nothing? = null
}
