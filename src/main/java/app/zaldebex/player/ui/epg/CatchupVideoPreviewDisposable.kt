/*
 * Ties an ExoPlayer's lifetime to a Compose disposable effect: when the effect leaves composition,
 * dispose releases the player.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class CatchupVideoPreviewDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
