/*
 * Writes the check-for-updates flag into a preferences edit, replacing any earlier value.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import app.zaldebex.player.data.local.AppSettings.Companion.CHECK_UPDATES_KEY

private suspend fun MutablePreferences.setCheckUpdates(enabled: Boolean) {
    this[CHECK_UPDATES_KEY] = enabled
}
