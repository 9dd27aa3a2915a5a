/*
 * Provides the two playback surfaces that PlayerScreen chooses between. Both take the same URL,
 * start position and picture mode, and report back through the same callbacks. Each surface polls
 * position every second, reports errors and end of playback, and publishes a seek function through
 * the shared seekTo state. The system surface also runs a relay, retries with a growing delay, and
 * publishes the prepared MediaPlayer. The Media3 surface sets up its buffers and track preferences
 * from the settings. isOnline and findActivity are helpers the surfaces use.
 */
package app.zaldebex.player.ui.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent as AndroidKeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.utils.ZaldebexEdition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** Settings the player reads once when it opens. */
internal data class PlayerSettings(val engine: String, val networkBuffer: String, val subtitleLang: String)

/** System engine: VideoView fed through the local relay; errors follow the system failure policy. */
@OptIn(UnstableApi::class)
@Composable
internal fun SystemVideoSurface(
    url: String,
    firstUrl: String,
    startPositionMs: Long,
    isLive: Boolean,
    pictureMode: SystemPictureMode,
    settings: PlayerSettings,
    activity: Activity?,
    nativePlayer: MutableState<ArletiPlayerHandle?>,
    seekTo: MutableState<((Long) -> Unit)?>,
    onPosition: (Long, Long) -> Unit,
    onError: (String?) -> Unit,
    onEnded: () -> Unit,
) {
    /**
     * The system surface creates one VideoView and then reloads it whenever the URL changes or a
     * retry is due. Each load goes through a fresh local relay, with a timeout that schedules a
     * retry if the player never prepares.
     */
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * The HTTP client belongs to this surface; PlayerDisposeEffect receives it for cleanup.
     */
    val relayClient = remember { OkHttpClient() }
    val videoView = remember { mutableStateOf<VideoView?>(null) }
    val relay = remember { mutableStateOf<SystemPlaybackRelay?>(null) }
    /**
     * Updated on every composition so startRelay and the prepared listener, which hold this state
     * object, always see the current URL.
     */
    val playbackUrl = remember { mutableStateOf(url) }
    playbackUrl.value = url
    /**
     * Both counters reset when the URL changes. attempt counts consecutive failures and feeds the
     * retry delay; increasing retry restarts the load effect.
     */
    var attempt by remember(url) { mutableIntStateOf(0) }
    var retry by remember(url) { mutableIntStateOf(0) }
    var videoSize by remember { mutableStateOf(IntSize.Zero) }
    var frameSize by remember { mutableStateOf(IntSize.Zero) }
    val currentOnError by rememberUpdatedState(onError)
    val currentOnEnded by rememberUpdatedState(onEnded)

    /**
     * Keeps the screen on during playback. PlayerDisposeEffect must be the last expression,
     * because its result is what runs on dispose.
     */
    DisposableEffect(Unit) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        PlayerDisposeEffect(relayClient, activity, videoView, relay, nativePlayer)
    }
    /**
     * Runs on view creation, on URL change and on every retry increase. It closes the previous
     * relay first. If creating or starting the new relay throws, the raw URL is played instead.
     */
    LaunchedEffect(videoView.value, url, retry) {
        val view = videoView.value ?: return@LaunchedEffect
        relay.value?.close()
        val target = runCatching {
            val next = SystemPlaybackRelay(relayClient)
            relay.value = next
            withContext(Dispatchers.IO) { startRelay(next, playbackUrl) }
        }.getOrElse { url }
        // Clearing the handle before starting lets the check after the timeout tell whether the
        // prepared listener fired for this load.
        nativePlayer.value = null
        view.setVideoURI(Uri.parse(target))
        view.start()
        delay(Legacy5Playback.systemPrepareTimeoutMs)
        // If the player did not prepare in time, a timeout failure is reported. After the delay
        // for the current attempt, increasing retry reruns this effect with a new relay.
        if (nativePlayer.value == null) {
            currentOnError(systemPlaybackFailure(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT, isOnline(context)).message)
            delay(systemRetryDelay(attempt))
            attempt++
            retry++
        }
    }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000L)
            // The duration stays at 0 or below until the player has a known length, so nothing is
            // reported before then.
            videoView.value?.takeIf { it.duration > 0 }?.let { onPosition(it.currentPosition.toLong(), it.duration.toLong()) }
        }
    }

    AndroidView(
        factory = { ctx ->
            val view = VideoView(ctx)
            view.setOnPreparedListener { mp ->
                nativePlayer.value = ArletiPlayerHandle(mp).also { handle ->
                    if (settings.subtitleLang != "none") {
                        (handle.tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) + handle.tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT))
                            .firstOrNull { it.language.startsWith(settings.subtitleLang, ignoreCase = true) }
                            ?.let { handle.selectTrack(it.index) }
                    }
                }
                // A successful prepare resets the backoff and clears any earlier error message.
                attempt = 0
                currentOnError(null)
                videoSize = IntSize(mp.videoWidth, mp.videoHeight)
                mp.setOnVideoSizeChangedListener { _, w, h -> videoSize = IntSize(w, h) }
                // Resumes only for on-demand titles, only on the URL the screen opened with and
                // not after a channel change, and only while playback is still in its first
                // second.
                if (!isLive && startPositionMs > 0L && playbackUrl.value == firstUrl && view.currentPosition < 1_000) view.seekTo(startPositionMs.toInt())
            }
            view.setOnErrorListener { _, what, extra ->
                val failure = systemPlaybackFailure(what, extra, isOnline(ctx))
                currentOnError(failure.message)
                // Only retryable failures schedule a reload, after the backoff for the current
                // attempt. Returning true tells VideoView the error is handled, so it shows no
                // dialog of its own.
                if (failure.retryable) {
                    scope.launch {
                        delay(systemRetryDelay(attempt))
                        attempt++
                        retry++
                    }
                }
                true
            }
            view.setOnCompletionListener { if (!isLive) currentOnEnded() }
            seekTo.value = { target -> view.seekTo(target.toInt()) }
            videoView.value = view
            FrameLayout(ctx).apply {
                addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            }
        },
        update = {
            if (videoSize.width > 0 && frameSize.width > 0) {
                val (width, height) = systemPictureSize(frameSize.width, frameSize.height, videoSize.width, videoSize.height, pictureMode)
                videoView.value?.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            }
        },
        modifier = Modifier.fillMaxSize().onSizeChanged { frameSize = it },
    )
}

/** Media3 engine, with the network_buffer and preferred subtitle settings. */
@OptIn(UnstableApi::class)
@Composable
internal fun ExoVideoSurface(
    url: String,
    firstUrl: String,
    startPositionMs: Long,
    isLive: Boolean,
    pictureMode: SystemPictureMode,
    settings: PlayerSettings,
    seekTo: MutableState<((Long) -> Unit)?>,
    onPosition: (Long, Long) -> Unit,
    onError: (String?) -> Unit,
    onEnded: () -> Unit,
) {
    // The Media3 surface builds one ExoPlayer from the settings, loads each new URL into it, and
    // releases it on dispose.
    val context = LocalContext.current
    val currentOnError by rememberUpdatedState(onError)
    val currentOnEnded by rememberUpdatedState(onEnded)
    // The player is built once, using the settings and context from the first composition.
    val player = remember {
        // Each preset holds min buffer, max buffer, buffer for playback and buffer after rebuffer,
        // in ms. For example, the low preset keeps 5 to 15 seconds of data and starts after 1
        // second. The array then passes through adjustBuffer.
        val durations = Legacy5Playback.adjustBuffer(
            when (settings.networkBuffer) {
                AppSettings.BUFFER_LOW -> intArrayOf(5_000, 15_000, 1_000, 2_000)
                AppSettings.BUFFER_HIGH -> intArrayOf(30_000, 120_000, 5_000, 10_000)
                else -> intArrayOf(
                    DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
                )
            },
        )
        // The indices follow the preset order above, so the four values must stay in that order.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(durations[0], durations[1], durations[2], durations[3])
            .also(Legacy5Playback::applyBufferBytes)
            .build()
        val trackSelector = DefaultTrackSelector(context).apply {
            setParameters(buildUponParameters().also { builder ->
                Legacy5Playback.applyTrackPreferences(builder)
                // A preferred text language is set only when the setting is not "none".
                if (settings.subtitleLang != "none") builder.setPreferredTextLanguage(settings.subtitleLang)
            })
        }
        val builder = ExoPlayer.Builder(context).setLoadControl(loadControl).setTrackSelector(trackSelector)
        // The renderers factory and the HTTP data source factory are optional; when either returns
        // null, ExoPlayer's default is kept.
        Legacy5Playback.renderersFactory(context)?.let { builder.setRenderersFactory(it) }
        Legacy5Playback.httpDataSourceFactory(context)?.let { builder.setMediaSourceFactory(DefaultMediaSourceFactory(it)) }
        builder.build()
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Prefers the decoder message, then the exception's localized message, then the
                // error code name.
                currentOnError(Legacy5Playback.decoderFailureMessage(error) ?: error.localizedMessage ?: error.errorCodeName)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Reaching READY clears any error shown earlier. ENDED ends the screen's playback
                // only for on-demand titles.
                if (playbackState == Player.STATE_READY) currentOnError(null)
                if (playbackState == Player.STATE_ENDED && !isLive) currentOnEnded()
            }
        }
        player.addListener(listener)
        seekTo.value = { target -> player.seekTo(target) }
        onDispose {
            player.removeListener(listener)
            // Releasing the player here is the only cleanup it gets, so the player must not be
            // used after this surface leaves composition.
            player.release()
        }
    }
    LaunchedEffect(url) {
        val item = MediaItem.fromUri(url)
        // The start position applies only to an on-demand title on its first URL; a channel change
        // starts at the default position.
        if (!isLive && startPositionMs > 0L && url == firstUrl) player.setMediaItem(item, startPositionMs) else player.setMediaItem(item)
        player.prepare()
        player.playWhenReady = true
    }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000L)
            // Duration is negative while unknown, for example on live streams, so the check
            // prevents reporting a bogus length.
            if (player.duration > 0L) onPosition(player.currentPosition, player.duration)
        }
    }
    AndroidView(
        factory = { PlayerView(it).apply { useController = false; this.player = player } },
        update = { view ->
            view.resizeMode = if (pictureMode == SystemPictureMode.FILL) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            val scale = if (pictureMode == SystemPictureMode.ZOOM) 1.25f else 1f
            view.scaleX = scale
            view.scaleY = scale
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Reports the active network's connected flag. If the lookup throws, it treats the device as
 * online.
 */
internal fun isOnline(context: Context): Boolean = runCatching {
    @Suppress("DEPRECATION")
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}.getOrDefault(true)

/**
 * Walks down the ContextWrapper chain to the first Activity, and returns null when the chain ends
 * without one.
 */
internal fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
