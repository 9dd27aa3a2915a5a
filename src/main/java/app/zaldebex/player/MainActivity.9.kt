package app.zaldebex.player

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.channels.ChannelScreen
import app.zaldebex.player.ui.playlist.PlaylistScreen
import app.zaldebex.player.utils.ActivationManager

// Composable destinations for the channel list and the playlist manager, together
// with the callbacks they hand to their screens.

@Composable
private fun ChannelsDestination(
    viewModel: MainViewModel,
    navController: NavHostController,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // The isFavorite lambda reads favoritesState.value each time it is called, so it always sees
    // the latest favorites. Each check scans the whole list.
    val favoritesState = viewModel.favorites.collectAsState()
    // The stream URL is passed through Uri.encode before it goes into the player route, so its own
    // ?, & and = characters are not read as part of the route's query.
    ChannelScreen(
        channels = viewModel.streams,
        selectedStreamId = viewModel.selectedLiveStreamId,
        isFavorite = { id -> favoritesState.value.any { it.streamId == id } },
        onToggleFavorite = viewModel::toggleFavorite,
        onChannelSelected = { channel ->
            viewModel.prepareLivePlayback(channel)
            navController.navigate("player?url=${Uri.encode(liveStreamUrl(viewModel, channel))}")
        },
        onChannelFocused = { channel ->
            viewModel.setSelectedChannelIcon(channel.streamIcon)
            viewModel.setSelectedChannelName(channel.name)
            viewModel.fetchEpg(channel.streamId, channel.epgChannelId)
        },
        onHeaderNavigate = { navController.popBackStack() },
        onEpgSelected = { channel ->
            viewModel.setSelectedChannelIcon(channel.streamIcon)
            viewModel.setSelectedChannelName(channel.name)
            viewModel.fetchEpg(channel.streamId, channel.epgChannelId)
            navController.navigate("epg")
        },
        onCatchupSelected = { channel ->
            // Only channels with a TV archive offer catch-up
            if ((channel.tvArchive ?: 0) > 0) {
                // The catch-up stream is selected before navigating, so the EPG screen opens with
                // it already set. A null tvArchive counts as 0, so the tap does nothing.
                viewModel.selectCatchupStream(channel)
                navController.navigate("epg")
            }
        },
        epgMap = viewModel.currentEpgMap
    )
}

@Composable
private fun PlaylistsDestination(
    viewModel: MainViewModel,
    context: Context,
    navController: NavHostController,
    activationManager: ActivationManager,
    playlistsState: State<List<Playlist>>,
    animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val managedLockedCount = viewModel.managedLockedPlaylistCount
    // The active playlist ID is collected as state, so the screen recomposes when a playlist is
    // activated or deactivated.
    val activePlaylistId = viewModel.activePlaylistId.collectAsState().value
    PlaylistScreen(
                    playlists = playlistsState.value,
                    managedLockedCount = managedLockedCount,
                    activePlaylistId = activePlaylistId,
                    onAdd = { name, host, user, pass ->
                        viewModel.addPlaylist(name, host, user, pass) { success ->
                            val message = if (success) {
                                "Playlist enregistrée. Touchez ACTIVER pour l'utiliser."
                            } else {
                                "Lien Xtream invalide"
                            }
                            // This toast is shown from the addPlaylist callback, after the result
                            // is known, using the context passed into this destination.
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    },
                    onUpdate = { playlist, name, host, user, pass ->
                        viewModel.updatePlaylist(playlist, name, host, user, pass) { success ->
                            val message = if (success) {
                                "Playlist mise à jour"
                            } else {
                                "Modification impossible"
                            }
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    },
                    onDelete = { playlist ->
                        viewModel.deletePlaylist(playlist)
                    },
                    onActivate = { playlist, onResult ->
                        viewModel.login(
                            alias = playlist.name,
                            host = playlist.host,
                            user = playlist.user,
                            pass = playlist.pass,
                            liveStreamProxyBaseUrl = playlist.liveStreamProxyBaseUrl,
                            managedPlaylistId = playlist.managedPlaylistId
                        ) { success ->
                            onResult(success)
                            // onResult runs first on both success and failure, so the screen hears
                            // the outcome before any navigation or toast.
                            if (success) {
                                navController.navigate("main_menu") {
                                    // Inclusive popUpTo takes the playlist manager off the back
                                    // stack, so pressing back from the main menu does not return
                                    // to it.
                                    popUpTo("playlists") { inclusive = true }
                                }
                            } else {
                                Toast.makeText(
                                    context,
                                    "Activation impossible : vérifiez les identifiants ou la connexion",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    },
                    onDeactivate = {
                        viewModel.deactivatePlaylist()
                        Toast.makeText(context, "Playlist désactivée", Toast.LENGTH_SHORT).show()
                    },
                    onSync = { pin ->
                        viewModel.syncManagedPlaylists(activationManager, pin) { message ->
                            showMessage(context, message)
                        }
                    }
                )
}
