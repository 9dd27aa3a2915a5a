package app.zaldebex.player.data.local

/**
 * Activation license with its expiry time and server URL.
 */
data class ActivationLicense(
    val expiresAtMillis: Long,
    val serverUrl: String,
)
