package app.zaldebex.player

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears Formuler key handler when the navigation scope leaves composition.
 */
internal class FormulerKeyHandlerDisposable(
    private val activity: MainActivity?,
) : DisposableEffectResult {
    /**
     * Null activity makes this a no-op; otherwise a handler left set would outlive its
     * composition.
     */
    override fun dispose() {
        activity?.setFormulerRemoteKeyHandler(null)
    }
}
