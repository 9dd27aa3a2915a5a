/*
 * An Int callback that ignores its argument and always returns null.
 */
package app.zaldebex.player.ui.player

internal object NoOpIntCallback : (Int) -> Nothing? {
    override fun invoke(position: Int): Nothing? = null
}
