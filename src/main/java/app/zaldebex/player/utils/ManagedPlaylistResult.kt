/*
 * Represents either a list of playlist credentials with locked playlist ids, or a failure message.
 */
package app.zaldebex.player.utils

sealed interface ManagedPlaylistResult {
    data class Success(
        val playlists: List<ManagedPlaylistCredentials>,
        val lockedPlaylistIds: List<String>,
    ) : ManagedPlaylistResult

    data class Failure(val message: String) : ManagedPlaylistResult
}
