package app.zaldebex.player.ui.channels

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the ExoPlayer when the preview leaves composition.
 */
internal class ChannelVideoPreviewDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * The player is released once here and must not be used after disposal.
     */
    override fun dispose() = player.release()
}
