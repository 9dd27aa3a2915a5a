/*
 * Writes the auto-login flag into a preferences edit, replacing any earlier value.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import app.zaldebex.player.data.local.AppSettings.Companion.AUTO_LOGIN_KEY

private suspend fun MutablePreferences.setAutoLogin(enabled: Boolean) {
    this[AUTO_LOGIN_KEY] = enabled
}
