package app.zaldebex.player.utils

/**
 * Credentials for a single managed playlist.
 */
data class ManagedPlaylistCredentials(
    val id: String,
    val name: String,
    val host: String,
    val username: String,
    val password: String,
    val liveStreamProxyBaseUrl: String?,
    val expiresAtMillis: Long?,
    val autoActivate: Boolean,
)
