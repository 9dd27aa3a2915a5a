/*
 * Removes the stored activation expiry from a preferences edit and leaves the server URL entry
 * untouched.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import app.zaldebex.player.data.local.AppSettings.Companion.ACTIVATION_EXPIRES_AT_KEY

private suspend fun MutablePreferences.clearActivationLicense() {
    remove(ACTIVATION_EXPIRES_AT_KEY)
}
