package app.zaldebex.player.utils

/** Trial state derived from the stored server expiry. */
data class TrialAccess(
    val isActive: Boolean,
    val remainingDays: Int,
    val expiresAtMillis: Long,
)
