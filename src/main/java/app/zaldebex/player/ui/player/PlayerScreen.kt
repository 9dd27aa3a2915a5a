/*
 * Hosts a full-screen player for live channels and for on-demand titles. It reads the player
 * settings once and then composes either the Media3 surface or the system VideoView surface, and
 * those surfaces report position and errors back through callbacks. Screen state is kept here: the
 * playing URL, the overlays, the channel list and the track dialog. Live zapping runs through the
 * caller's callbacks, which return the next URL or null. The surface publishes seekTo and, for the
 * system engine, nativePlayer once it is ready; key handling and the track dialog go through these
 * shared MutableStates.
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
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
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
import app.zaldebex.player.MainActivity
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.utils.ZaldebexEdition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import okhttp3.OkHttpClient

@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    url: String,
    isLiveTV: Boolean,
    channelName: String,
    programDescription: String,
    streamCoverUrl: String,
    startPositionMs: Long,
    playbackTitle: String?,
    onProgress: (Long, Long) -> Unit,
    canPlayNext: () -> Boolean,
    decodeText: (String) -> String,
    decodeDescription: (String) -> String,
    recallChannelNames: List<String>,
    getChannelName: (Int) -> String?,
    channelNames: List<String>,
    channelEpgTitles: List<String?>,
    channelIsFavorite: List<Boolean>,
    categories: List<Category>,
    selectedLiveCategoryId: String?,
    isChannelCategoryLoading: Boolean,
    liveOverlayTextScale: Float,
    selectedChannelIndex: Int,
    isCurrentChannelFavorite: Boolean,
    getChannelEpgTitle: (Int) -> String?,
    onCategorySelected: (Category) -> Unit,
    onLiveChannelSelected: (Int) -> String?,
    channelNumbers: List<Int?>,
    channelIndexOf: (String) -> Int,
    onNextChannel: (String) -> String?,
    onPreviousChannel: (String) -> String?,
    onRecallChannel: (Int) -> String?,
    onToggleFavorite: (Int) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    // Holds the first value of each settings flow. It stays null until they arrive, and in that
    // time no video surface is composed and the focus effect does nothing.
    val settings by produceState<PlayerSettings?>(null, context) {
        val appSettings = AppSettings(context.applicationContext)
        value = PlayerSettings(appSettings.playerEngine.first(), appSettings.networkBuffer.first(), appSettings.preferredSubtitleLang.first())
    }
    val isMobileEdition = !ZaldebexEdition.isStandardTv
    // This is not keyed on url, so later changes to the url parameter do not reset it. Only
    // playChannel moves playback to another channel.
    var playbackUrl by remember { mutableStateOf(url) }
    // The playing channel's place in the listed group; -1 while it is not listed (another group).
    val channelIndex = if (playbackUrl == url) selectedChannelIndex else channelIndexOf(playbackUrl)
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var pictureMode by remember { mutableStateOf(SystemPictureMode.FIT) }
    var pictureModeLabel by remember { mutableStateOf<String?>(null) }
    var showList by remember { mutableStateOf(false) }
    // Live playback opens with the info banner showing; on-demand playback opens without it.
    var showInfo by remember { mutableStateOf(isLiveTV) }
    var showRecall by remember { mutableStateOf(false) }
    var trackDialogType by remember { mutableStateOf<Int?>(null) }
    // Only SystemVideoSurface fills this. With the Media3 engine it stays null, so the track
    // dialog then gets no tracks and -1 as the selection.
    val nativePlayer = remember { mutableStateOf<ArletiPlayerHandle?>(null) }
    val seekTo = remember { mutableStateOf<((Long) -> Unit)?>(null) }
    val focusRequester = remember { FocusRequester() }

    // A null URL means the callback found no channel to move to, and nothing changes. Otherwise
    // the error is cleared and the banner shown, and the new playbackUrl makes the surface load
    // the stream.
    fun playChannel(next: String?) {
        if (next == null) return
        errorMessage = null
        showInfo = true
        playbackUrl = next
    }
    // Wraps the index around the list. With 10 channels, -1 becomes 9 and 10 becomes 0. The empty
    // check matters because floorMod by zero throws ArithmeticException.
    fun switchChannel(index: Int) {
        if (channelNames.isEmpty()) return
        playChannel(onLiveChannelSelected(Math.floorMod(index, channelNames.size)))
    }

    // The recall handler on MainActivity is set only for live playback on the standard TV edition.
    // LiveRecallDisposeEffect must be the effect's last expression, because its result is what
    // runs on dispose.
    if (isLiveTV && !isMobileEdition) {
        DisposableEffect(activity) {
            val host = activity as? MainActivity
            host?.setLiveRecallHandler { showRecall = true }
            LiveRecallDisposeEffect(isMobileEdition, host)
        }
    }
    // For on-demand titles, progress is reported every 10 seconds and once more when the screen
    // leaves composition. The durationMs > 0 check skips reports while the length is still
    // unknown.
    if (!isLiveTV) {
        LaunchedEffect(Unit) {
            while (true) {
                delay(10_000L)
                if (durationMs > 0L) onProgress(positionMs, durationMs)
            }
        }
        DisposableEffect(Unit) { onDispose { if (durationMs > 0L) onProgress(positionMs, durationMs) } }
    }
    // Each new label restarts this 2-second timer, so quickly cycling modes keeps the label on
    // screen until 2 seconds after the last press.
    LaunchedEffect(pictureModeLabel) {
        if (pictureModeLabel != null) {
            delay(2_000L)
            pictureModeLabel = null
        }
    }
    // Keyed on playbackUrl as well, so changing channel while the banner is showing restarts its
    // 5-second countdown.
    LaunchedEffect(showInfo, playbackUrl) {
        if (showInfo) {
            delay(5_000L)
            showInfo = false
        }
    }
    val focusManager = LocalFocusManager.current
    // When the list opens, it waits one frame so the LazyColumn items exist, then moves focus into
    // them. When the list closes, focus returns to the root Box so its key handler gets the remote
    // keys again.
    LaunchedEffect(settings, showList) {
        if (settings == null) return@LaunchedEffect
        if (showList) {
            withFrameNanos {}
            focusManager.moveFocus(FocusDirection.Enter)
        } else {
            focusRequester.requestFocus()
        }
    }
    // Back closes the channel list first; only when the list is closed does it leave the player.
    BackHandler {
        when {
            showList -> showList = false
            else -> onBack()
        }
    }

    // Runs when an on-demand title completes; if canPlayNext returns false, the player is left.
    val onEnded = { if (!canPlayNext()) onBack() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onKeyEvent { event ->
                if (!isLiveTV && SeekKeyHandler(durationMs, { target -> seekTo.value?.invoke(target) }, if (durationMs > 0L) positionMs.toFloat() / durationMs else 0f)(event)) {
                    return@onKeyEvent true
                }
                // Only KeyDown is handled below, so each press acts once and not again on release.
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (event.nativeKeyEvent.keyCode) {
                    // Channel keys are consumed only in live mode. Returning isLiveTV lets them
                    // pass through during on-demand playback.
                    AndroidKeyEvent.KEYCODE_CHANNEL_UP -> { if (isLiveTV) playChannel(onNextChannel(playbackUrl)); isLiveTV }
                    AndroidKeyEvent.KEYCODE_CHANNEL_DOWN -> { if (isLiveTV) playChannel(onPreviousChannel(playbackUrl)); isLiveTV }
                    // channelIndex is -1 when the playing channel is not in the listed group, and
                    // that -1 is what onToggleFavorite receives.
                    AndroidKeyEvent.KEYCODE_PROG_BLUE -> { if (isLiveTV) onToggleFavorite(channelIndex); isLiveTV }
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> {
                        // In live mode with the list closed, OK opens the list. In every other
                        // case OK shows or hides the info banner.
                        if (isLiveTV && !showList) showList = true else showInfo = !showInfo
                        true
                    }
                    AndroidKeyEvent.KEYCODE_INFO -> { showInfo = !showInfo; true }
                    AndroidKeyEvent.KEYCODE_MEDIA_AUDIO_TRACK -> { trackDialogType = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO; true }
                    AndroidKeyEvent.KEYCODE_CAPTIONS -> { trackDialogType = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE; true }
                    // Cycles the picture mode and shows its label, which the effect above clears
                    // after 2 seconds.
                    AndroidKeyEvent.KEYCODE_PROG_GREEN -> { pictureMode = pictureMode.next(); pictureModeLabel = pictureMode.label; true }
                    else -> false
                }
            }
            .focusable(),
    ) {
        // Copies settings into a local val so it can be smart-cast for the engine choice.
        val current = settings
        val onPosition = { position: Long, duration: Long -> positionMs = position; durationMs = duration }
        val onError = { message: String? -> errorMessage = message }
        when {
            current == null -> Unit
            // The engine is chosen from settings read once, so switching engines takes effect only
            // the next time the player opens.
            current.engine == AppSettings.ENGINE_EXO -> ExoVideoSurface(playbackUrl, url, startPositionMs, isLiveTV, pictureMode, current, seekTo, onPosition, onError, onEnded)
            else -> SystemVideoSurface(playbackUrl, url, startPositionMs, isLiveTV, pictureMode, current, activity, nativePlayer, seekTo, onPosition, onError, onEnded)
        }

        errorMessage?.let {
            Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.7f)).padding(16.dp))
        }
        if (showInfo) {
            // The channel number and EPG title apply only to live playback. getOrNull handles
            // channelIndex -1, which gives no number.
            val info = LivePlayerInfo(
                channelNumber = if (isLiveTV) channelNumbers.getOrNull(channelIndex) else null,
                programTitle = (if (isLiveTV) getChannelEpgTitle(channelIndex) else null)?.let(decodeText),
                isFavorite = isCurrentChannelFavorite,
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(16.dp),
            ) {
                if (streamCoverUrl.isNotBlank()) {
                    GlideImage(imageModel = { streamCoverUrl }, imageOptions = ImageOptions(contentScale = ContentScale.Fit), modifier = Modifier.size(48.dp))
                }
                // For live playback the title is the channel name at channelIndex; otherwise it is
                // playbackTitle, or empty.
                val title = (if (isLiveTV) getChannelName(channelIndex) else null) ?: playbackTitle.orEmpty()
                Text(
                    listOfNotNull(info.channelNumber?.toString(), title, if (info.isFavorite) "★" else null).joinToString("  "),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = (18 * liveOverlayTextScale).sp,
                )
                // Prefers the EPG title. If there is none, it falls back to the decoded
                // channelName, and only when that is not blank.
                val program = info.programTitle ?: channelName.takeIf { it.isNotBlank() }?.let(decodeText)
                if (!program.isNullOrBlank()) Text(program, color = Color.White, fontSize = (15 * liveOverlayTextScale).sp)
                if (programDescription.isNotBlank()) {
                    Text(decodeDescription(programDescription), color = Color.White.copy(alpha = 0.75f), fontSize = (13 * liveOverlayTextScale).sp, maxLines = 2)
                }
            }
        }
        if (isLiveTV && showList) {
            // toLong truncates the scaled size: at scale 1.1, 16 becomes 17 (17.6) and 13 becomes
            // 14 (14.3).
            val channelFont = (16 * liveOverlayTextScale).toLong()
            val smallFont = (13 * liveOverlayTextScale).toLong()
            Row(
                modifier = Modifier.fillMaxHeight().background(Color.Black.copy(alpha = 0.55f)).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The selected category is found with indexOfFirst, which gives -1 when
                // selectedLiveCategoryId matches none.
                LazyColumn(modifier = Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(categories.size) { index ->
                        LiveCategoryItem(
                            categories, categories.indexOfFirst { it.categoryId == selectedLiveCategoryId }, isMobileEdition,
                            onCategorySelected, false, 12f, 8f, channelFont, index,
                        )
                    }
                }
                if (isChannelCategoryLoading) {
                    CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                } else {
                    // Null EPG titles become empty strings so LiveChannelItem gets a list of plain
                    // Strings.
                    val programTitles = channelEpgTitles.map { it.orEmpty() }
                    LazyColumn(modifier = Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The key pairs the index with the name, so two channels with the same
                        // name still get distinct keys.
                        items(
                            channelNames.size,
                            key = LiveChannelKey({ index, name -> "$index:$name" }, channelNames),
                            contentType = LiveChannelContentType(channelNames),
                        ) { index ->
                            LiveChannelItem(
                                channelNames, channelIndex, channelIsFavorite, programTitles, isMobileEdition,
                                { selected -> switchChannel(selected); showList = false },
                                false, 12f, 8f, smallFont, channelFont, smallFont, index,
                            )
                        }
                    }
                }
            }
        }
        pictureModeLabel?.let {
            Text(it, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.TopEnd).padding(24.dp).background(Color.Black.copy(alpha = 0.7f)).padding(12.dp))
        }
        // The mobile edition has an on-screen back button, since it may have no remote.
        if (isMobileEdition) MobilePlayerBackButton(Modifier.align(Alignment.TopStart))
    }

    // Picking a slot closes the dialog and plays the URL that onRecallChannel returns for it; a
    // null result leaves the channel unchanged.
    if (showRecall) {
        RecallChannelDialog(
            names = recallChannelNames,
            onDismiss = { showRecall = false },
            onSelect = { slot ->
                showRecall = false
                playChannel(onRecallChannel(slot))
            },
        )
    }
    trackDialogType?.let { type ->
        val handle = nativePlayer.value
        // For subtitles, timed-text tracks are listed after subtitle tracks, because both kinds
        // can carry captions.
        val tracks = handle?.tracks(type).orEmpty() +
            if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) handle?.tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT).orEmpty() else emptyList()
        val audio = type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
        // -1 means no track of this type is selected, or there is no player handle.
        val selected = handle?.selectedTrack(type) ?: -1
        SystemTrackDialog(
            title = if (audio) "Pistes audio" else "Sous-titres",
            tracks = tracks,
            selectedIndex = selected,
            showClear = !audio,
            subtitle = if (audio && Legacy5Playback.hasUndecodableAudio(tracks)) "Aucun décodeur pour l'audio de ce flux sur cette box." else null,
            onSelect = { index ->
                if (index == null) { if (selected >= 0) handle?.deselectTrack(selected) } else handle?.selectTrack(index)
                trackDialogType = null
            },
            onDismiss = { trackDialogType = null },
        )
    }
}
