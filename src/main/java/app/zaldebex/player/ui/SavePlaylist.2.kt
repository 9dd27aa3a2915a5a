package app.zaldebex.player.ui

import app.zaldebex.player.data.local.Playlist

/**
 * Does nothing when playlistDao is null.
 */
internal suspend fun MainViewModel.savePlaylist(updated: Playlist) { playlistDao?.updatePlaylist(updated) }
