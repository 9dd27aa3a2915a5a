/*
 * Another String callback that ignores its value and returns null.
 */
package app.zaldebex.player.ui.player

internal object NoOpStringCallback2 : (String) -> Nothing? {
    override fun invoke(value: String): Nothing? = null
}
