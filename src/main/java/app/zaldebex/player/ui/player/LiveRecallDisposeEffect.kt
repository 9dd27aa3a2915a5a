package app.zaldebex.player.ui.player

import androidx.compose.runtime.DisposableEffectResult
import app.zaldebex.player.MainActivity

// ── Live-recall handler ──────────────────────────────────────────────────
// Un-register the handler when the LIVE player leaves the composition
// (non-mobile editions only).
internal class LiveRecallDisposeEffect(
    private val isMobileEdition: Boolean,
    private val hostActivity: MainActivity?,
) : DisposableEffectResult {
    /**
     * On mobile editions no handler is registered, so none is removed here.
     */
    override fun dispose() {
        // Clearing with null leaves no handler pointing at a player that has left the composition.
        if (!isMobileEdition) hostActivity?.setLiveRecallHandler(null)
    }
}
