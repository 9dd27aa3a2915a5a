@file:JvmName("TrialAccessKt")

package app.zaldebex.player.utils

import android.content.Context

private const val IDENTITY_PREFERENCES = "zaldebex_identity"
private const val SERVER_TRIAL_EXPIRATION = "server_trial_expiration"

/** Reads the last stored server trial expiry; remaining days are rounded up. */
fun readTrialAccess(context: Context, nowMillis: Long = System.currentTimeMillis()): TrialAccess {
    // A missing or negative value becomes 0, which reads as expired.
    val expiresAt = context
        .getSharedPreferences(IDENTITY_PREFERENCES, Context.MODE_PRIVATE)
        .getLong(SERVER_TRIAL_EXPIRATION, 0L)
        .coerceAtLeast(0L)
    val active = nowMillis < expiresAt
    // Adding one day minus 1 ms rounds up: 1 ms left gives 1 day, 86,400,000 ms gives 1,
    // 86,400,001 ms gives 2.
    val remainingDays = if (active) {
        ((expiresAt - nowMillis + 86_399_999L) / 86_400_000L).toInt()
    } else 0
    return TrialAccess(active, remainingDays, expiresAt)
}

/** Synchronously stores a server trial expiry and returns the resulting access. */
fun saveServerTrialAccess(context: Context, expiresAtMillis: Long): TrialAccess {
    // commit writes before returning.
    context
        .getSharedPreferences(IDENTITY_PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putLong(SERVER_TRIAL_EXPIRATION, expiresAtMillis)
        .commit()
    return readTrialAccess(context)
}
