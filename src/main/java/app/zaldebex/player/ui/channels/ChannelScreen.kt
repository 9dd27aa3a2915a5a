/*
 * Live TV screen composables. Both ChannelScreen overloads adapt their callbacks to TvLiveBrowser:
 * the first passes categories, EPG data and preview URLs through, and the second passes a bare
 * channel list with no groups, empty preview URLs and undecoded EPG text. LiveDetailsPanel draws
 * the side pane: a muted ExoPlayer preview, the airing programme with its progress, and up to
 * three upcoming ones. ProgramInfoDialog shows the airing programme's title, times and
 * description. Both pass EPG text through readableEpgText with the caller's decoder.
 */
package app.zaldebex.player.ui.channels

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.theme.SurfaceDark

/**
 * Hooks the live browser to category, EPG and preview data; both back and the browser's
 * reveal-navigation action lead to onBackToHome.
 */
@Composable
fun ChannelScreen(
    liveStreams: List<LiveStream>,
    categories: List<Category>,
    liveStreamCount: Int?,
    selectedLiveCategoryId: String?,
    selectedLiveStreamId: Int?,
    epgPrograms: List<EpgProgram>,
    currentEpgMap: Map<Int, EpgProgram>,
    isFavorite: (Int) -> Boolean,
    onToggleFavorite: (LiveStream) -> Unit,
    onSelectCategory: (Category) -> Unit,
    onChannelPlayed: (LiveStream) -> Unit,
    onChannelSelected: (LiveStream) -> Unit,
    epgDecoder: (String?) -> String,
    initialChannelListVisible: Boolean,
    onSessionChannelListHidden: () -> Unit,
    onZapControlsVisible: () -> Unit,
    onChannelListRequested: () -> Unit,
    filterCategoryFocusRequester: FocusRequester,
    onShowArchive: () -> Unit,
    onSelectArchiveChannel: (LiveStream) -> Unit,
    playbackUrlProvider: (LiveStream) -> String,
    onBackToHome: () -> Unit,
) {
    // Registered before TvLiveBrowser, so any back handler the browser adds later takes precedence
    // over this one.
    BackHandler(onBack = onBackToHome)
    // Keyed on Unit, so it runs once per entry into composition and checks the flags as they were
    // then. The one-frame wait lets the category filter attach before focus is requested, and
    // onSessionChannelListHidden runs only after that request.
    LaunchedEffect(Unit) {
        if (initialChannelListVisible && categories.isNotEmpty()) {
            withFrameNanos {}
            filterCategoryFocusRequester.requestFocusSafely()
            onSessionChannelListHidden()
        }
    }
    // compact is true below 720 dp of width, e.g. at 640 dp. onGuide drops the browser's argument
    // and calls onShowArchive, and hiding navigation does nothing.
    TvLiveBrowser(
        streams = liveStreams,
        groups = categories,
        selectedCategoryId = selectedLiveCategoryId,
        selectedStreamId = selectedLiveStreamId,
        epgPrograms = epgPrograms,
        currentEpgMap = currentEpgMap,
        totalChannels = liveStreamCount,
        compact = LocalConfiguration.current.screenWidthDp < 720,
        groupsFocusRequester = filterCategoryFocusRequester,
        isFavorite = isFavorite,
        onToggleFavorite = onToggleFavorite,
        onGroupSelected = onSelectCategory,
        onChannelSettled = onChannelSelected,
        onOpenChannel = onChannelPlayed,
        onGuide = { onShowArchive() },
        onCatchup = onSelectArchiveChannel,
        onRevealNavigation = onBackToHome,
        onHideNavigation = {},
        previewUrlFor = playbackUrlProvider,
        decodeEpgText = epgDecoder,
    )
}

/**
 * Overload for a plain channel list: no groups or programme list, and totalChannels is the list
 * size. A FocusRequester remembered here fills the groups slot, every preview URL is empty, and
 * EPG text passes through unchanged.
 */
@Composable
fun ChannelScreen(
    channels: List<LiveStream>,
    selectedStreamId: Int?,
    isFavorite: (Int) -> Boolean,
    onToggleFavorite: (LiveStream) -> Unit,
    onChannelSelected: (LiveStream) -> Unit,
    onChannelFocused: (LiveStream) -> Unit,
    onHeaderNavigate: () -> Unit,
    onEpgSelected: (LiveStream) -> Unit,
    onCatchupSelected: (LiveStream) -> Unit,
    epgMap: Map<Int, EpgProgram>,
) {
    // Back and the browser's reveal-navigation action both call onHeaderNavigate.
    BackHandler(onBack = onHeaderNavigate)
    // When focus settles on a channel it reports onChannelFocused; opening a channel reports
    // onChannelSelected.
    TvLiveBrowser(
        streams = channels,
        groups = emptyList(),
        selectedCategoryId = null,
        selectedStreamId = selectedStreamId,
        epgPrograms = emptyList(),
        currentEpgMap = epgMap,
        totalChannels = channels.size,
        compact = LocalConfiguration.current.screenWidthDp < 720,
        groupsFocusRequester = remember { FocusRequester() },
        isFavorite = isFavorite,
        onToggleFavorite = onToggleFavorite,
        onGroupSelected = {},
        onChannelSettled = onChannelFocused,
        onOpenChannel = onChannelSelected,
        onGuide = onEpgSelected,
        onCatchup = onCatchupSelected,
        onRevealNavigation = onHeaderNavigate,
        onHideNavigation = {},
        previewUrlFor = { "" },
        decodeEpgText = { it },
    )
}

/** Details pane of the live browser: muted preview, the airing programme and the next ones. */
@Composable
internal fun LiveDetailsPanel(
    channel: LiveStream?,
    program: EpgProgram?,
    programs: List<EpgProgram>,
    previewUrl: String?,
    favorite: Boolean,
    onToggleFavorite: () -> Unit,
    onPlay: () -> Unit,
    onInfo: () -> Unit,
    decodeEpgText: (String) -> String,
    modifier: Modifier,
    compact: Boolean,
    focusedIndex: Int,
    legacy5: Boolean,
) {
    // clip comes before background, so the rounded corners also cut the fill; padding comes last,
    // so it sits inside the background.
    Column(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceDark)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The 16:9 frame is laid out even without a preview, so the text below keeps its place.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.background),
        ) {
            // No player is built for a blank URL or when legacy5 is set; the frame then stays
            // empty.
            if (!previewUrl.isNullOrBlank() && !legacy5) ChannelVideoPreview(previewUrl)
        }
        // With no channel, the pane shows only the empty preview frame and none of the text or
        // buttons.
        if (channel == null) return@Column
        Text(channel.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // When readableEpgText yields a blank string, the fixed "Programme non disponible" label
        // is shown instead.
        Text(
            readableEpgText(program?.title, decodeEpgText).ifBlank { "Programme non disponible" },
            color = MaterialTheme.colorScheme.primary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The bar appears only for a known programme; passing progress as a lambda lets
        // programProgress be read at draw time.
        if (program != null) {
            LinearProgressIndicator(
                progress = { programProgress(program) },
                modifier = Modifier.fillMaxWidth().height(3.dp),
            )
        }
        // Only the wide layout lists upcoming programmes. Each label takes start's text after the
        // first space, cut to five characters: "x 20:30:00" gives "20:30". A start without a space
        // is cut as it is, and a null start leaves the time empty.
        if (!compact) {
            // stopTimestamp is read as seconds and scaled to ms before it is compared with the
            // clock, e.g. "1000" becomes 1000000. A missing or non-numeric stop becomes 0 and is
            // dropped. The first three remaining entries are shown in list order, with no sorting
            // here.
            programs.filter { (it.stopTimestamp?.toLongOrNull() ?: 0L) * 1000L > System.currentTimeMillis() }
                .take(3)
                .forEach { next ->
                    Text(
                        "${next.start?.substringAfter(' ')?.take(5).orEmpty()}  ${readableEpgText(next.title, decodeEpgText)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
        }
        // Both play buttons share onClick and content; only their style shows whether slot 0 has
        // focus, while the favourite and info buttons look the same for any focusedIndex.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val playFocused = focusedIndex == 0
            if (playFocused) {
                Button(onClick = onPlay, content = ComposableSingletonsChannelScreen.`lambda$525111552`)
            } else {
                OutlinedButton(onClick = onPlay, content = ComposableSingletonsChannelScreen.`lambda$525111552`)
            }
            // The label shows a filled star when favorite is true and an empty star otherwise.
            TextButton(onClick = onToggleFavorite) { Text(if (favorite) "★ Favori" else "☆ Favori") }
            TextButton(onClick = onInfo) { ComposableSingletonsChannelScreen.`lambda$165308306`() }
        }
    }
}

/**
 * Plays url muted in a PlayerView without controls, keeping one ExoPlayer per URL.
 */
@Composable
private fun ChannelVideoPreview(url: String) {
    val context = LocalContext.current
    // Keyed on url, so a new URL builds a fresh player, while recompositions with the same URL
    // reuse it.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            // Volume 0 keeps the preview silent, and playWhenReady is set before prepare, so
            // playback starts as soon as the media is ready.
            volume = 0f
            setMediaItem(MediaItem.fromUri(Uri.parse(url)))
            playWhenReady = true
            prepare()
        }
    }
    // Keyed on the player, so the effect from ChannelVideoPreviewDisposable is disposed and
    // recreated when a new URL brings a new player, and disposed when the preview leaves
    // composition.
    DisposableEffect(player) { ChannelVideoPreviewDisposable(player) }
    // factory builds the PlayerView once; update runs on later recompositions and reattaches the
    // current player, which is how a new player replaces the old one in the same view.
    AndroidView(
        factory = { PlayerView(it).apply { useController = false } },
        update = { it.player = player },
        modifier = Modifier.fillMaxSize(),
    )
}

/** Details of the airing programme of [channel]. */
@Composable
internal fun ProgramInfoDialog(
    channel: LiveStream?,
    program: EpgProgram?,
    decodeEpgText: (String) -> String,
    onDismiss: () -> Unit,
) {
    // The only button and a dismiss request both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsChannelScreen.`lambda$1748731503`) },
        title = { Text(channel?.name.orEmpty()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(readableEpgText(program?.title, decodeEpgText).ifBlank { "Programme non disponible" }, fontWeight = FontWeight.Bold)
                // Only non-null times are joined with an en dash: start "20:30" and end "21:00"
                // give "20:30 – 21:00". With only one time no dash appears, and with neither the
                // line is hidden.
                val times = listOfNotNull(program?.start, program?.end).joinToString(" – ")
                if (times.isNotBlank()) Text(times, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The description line is left out when readableEpgText gives a blank string.
                val description = readableEpgText(program?.description, decodeEpgText)
                if (description.isNotBlank()) Text(description)
            }
        },
    )
}
