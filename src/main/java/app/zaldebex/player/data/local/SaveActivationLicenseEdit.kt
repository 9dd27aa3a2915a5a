/*
 * Writes the activation expiry time in milliseconds and the server URL together in the same
 * preferences edit.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import app.zaldebex.player.data.local.AppSettings.Companion.ACTIVATION_EXPIRES_AT_KEY
import app.zaldebex.player.data.local.AppSettings.Companion.ACTIVATION_SERVER_URL_KEY

private suspend fun MutablePreferences.saveActivationLicense(
    expiresAtMillis: Long,
    serverUrl: String
) {
    this[ACTIVATION_EXPIRES_AT_KEY] = expiresAtMillis
    this[ACTIVATION_SERVER_URL_KEY] = serverUrl
}
