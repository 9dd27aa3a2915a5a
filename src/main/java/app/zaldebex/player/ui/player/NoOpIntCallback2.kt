/*
 * Another Int callback that ignores the position and returns null.
 */
package app.zaldebex.player.ui.player

internal object NoOpIntCallback2 : (Int) -> Nothing? {
    override fun invoke(position: Int): Nothing? = null
}
