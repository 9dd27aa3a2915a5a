/*
 * Tears down playback when the player leaves composition: it stops the VideoView, closes the
 * relay, empties and shuts down the OkHttp client, clears the native handle and lets the screen
 * sleep.
 */
package app.zaldebex.player.ui.player

import android.app.Activity
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import okhttp3.OkHttpClient

internal class PlayerDisposeEffect(
    private val relayClient: OkHttpClient,
    private val activity: Activity?,
    private val videoView: MutableState<VideoView?>,
    private val playbackRelay: MutableState<SystemPlaybackRelay?>,
    private val nativePlayer: MutableState<ArletiPlayerHandle?>,
) : DisposableEffectResult {
    override fun dispose() {
        videoView.value?.stopPlayback()
        playbackRelay.value?.close()
        relayClient.connectionPool.evictAll()
        // Once its executor is shut down, this client rejects new asynchronous calls, so it must
        // not be reused.
        relayClient.dispatcher.executorService.shutdown()
        nativePlayer.value = null
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
