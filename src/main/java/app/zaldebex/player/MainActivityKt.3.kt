package app.zaldebex.player

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import androidx.navigation.compose.NavHost
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.utils.ActivationManager
import kotlin.collections.emptyList

@Composable
fun appNavigationContent(
    model: MainViewModel,
    isReady: Boolean,
    isBlocked: Boolean,
    isPremium: Boolean,
    homeItems: List<NavigationItem>,
    extraItems: List<NavigationItem>,
    onPlaylistSelected: (String) -> Unit,
    homeFocus: FocusRequester,
    startRoute: String,
    playlistFocus: FocusRequester,
    settingsFocus: FocusRequester,
    menuFocus: FocusRequester,
    libraryFocus: FocusRequester,
    activity: MainActivity,
    activeSession: State<Pair<String, String>?>,
    playerState: MutableState<String>,
    controller: NavHostController,
    sessionState: State<Pair<String, String>?>,
    context: Context,
    options: NavOptions,
    manager: ActivationManager,
    stateHolder: MutableState<Boolean>,
    paddingValues: PaddingValues,
) {
    val playlists by model.playlists.collectAsState(initial = emptyList())
    val activePlaylistId by model.activePlaylistId.collectAsState()
    // Null while the playlist list still holds its initial empty value or no entry matches the
    // active id; expiresAt is then null as well.
    val activePlaylist = playlists.find { it.id == activePlaylistId }
    val expiresAt = activePlaylist?.expiresAtMillis

    val watchHistory by model.watchHistory.collectAsState()
    val showHomeBanner by model.showHomeBanner.collectAsState()
    val showContinueWatching by model.showContinueWatching.collectAsState()
    val showTopDocumentaries by model.showTopDocumentaries.collectAsState()
    val preferredSubtitleLang by model.preferredSubtitleLang.collectAsState()
    val bufferSizePercent by model.networkBuffer.collectAsState()
    val liveStreamFormat by model.liveStreamFormat.collectAsState()
    val playerEngine by model.playerEngine.collectAsState()
    val dnsProvider by model.currentDns.collectAsState()

    val currentRelease = model.updateAvailable

    // The dialog stays up while updateAvailable is non-null. Dismissing clears both the release
    // and the error, so the next appearance starts without a stale error.
    if (currentRelease != null) {
        // These flows are collected only while the dialog is in composition.
        val downloadProgress by model.downloadProgress.collectAsState()
        val updateError by model.updateError.collectAsState()
        // Created anew each time the dialog enters composition, because remember state is dropped
        // when the if-branch leaves.
        val dismissReq = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = { model.setUpdateAvailable(null); model.clearUpdateError() },
            confirmButton = {
                updateDialogConfirm(currentRelease, model, dismissReq, downloadProgress, updateError)
            },
            dismissButton = {
                updateDialogDismiss(model, downloadProgress)
            },
            title = {
                Text(if (downloadProgress != null) "Téléchargement..." else "Mise à jour disponible")
            },
            text = { updateDialogDescription(currentRelease, downloadProgress, updateError) }
        )
    }

    // Main content area, defined once as a lambda and placed differently
    // depending on the layout mode.
    val content: @Composable () -> Unit = {
        mainContent(
            homeItems,
            extraItems,
            onPlaylistSelected,
            isPremium,
            homeFocus,
            startRoute,
            playlistFocus,
            model,
            settingsFocus,
            menuFocus,
            libraryFocus,
            expiresAt,
            activity,
            activeSession,
            playerState
        )
    }

    // Exactly one of these two flags can be true, since one needs isPremium and the other its
    // negation. When not ready or when blocked both are false, so content is never drawn and only
    // the NavHost shows.
    val premiumShowBottomBar = isReady && !isBlocked && isPremium
    val premiumFullScreen = isReady && !isBlocked && !isPremium

    // Applies the scaffold padding, plus extra margins in full-screen mode.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .then(
                if (premiumFullScreen)
                    Modifier.padding(horizontal = 24.dp, vertical = 20.dp)
                else
                    Modifier
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Full-screen mode: content sits before the NavHost in the row
        if (premiumFullScreen) {
            // Placed ahead of the NavHost, so it takes its own width first and the weighted
            // NavHost fills what is left.
            content()
        }

        // The start destination is always "splash"; startRoute is only handed to mainContent.
        NavHost(
            navController = controller,
            startDestination = "splash",
            modifier = Modifier.weight(1f),
            builder = remember(
                model, controller, sessionState, activePlaylistId,
                watchHistory, showHomeBanner, showContinueWatching, showTopDocumentaries,
                onPlaylistSelected, isReady, context, playerState, options, playlists, manager,
                dnsProvider, bufferSizePercent, liveStreamFormat, playerEngine, preferredSubtitleLang
            ) {
                {
                    // The trailing this is the NavGraphBuilder receiver that the routes are
                    // registered on.
                    navGraphContent(
                        model, controller, onPlaylistSelected, playlistFocus, isReady,
                        sessionState, activePlaylistId, watchHistory,
                        showHomeBanner, showContinueWatching, showTopDocumentaries,
                        isBlocked, homeFocus, context, playerState, settingsFocus,
                        options, menuFocus, libraryFocus, manager, playlists, stateHolder,
                        dnsProvider, bufferSizePercent, liveStreamFormat, playerEngine,
                        preferredSubtitleLang,
                        this
                    )
                }
            }
        )
    }

    // Overlay mode: the content is drawn over the whole padded area.
    if (premiumShowBottomBar) {
        // Composed after the Row, so it draws over the NavHost. It uses the scaffold padding only,
        // without the full-screen margins.
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            content()
        }
    }
}
