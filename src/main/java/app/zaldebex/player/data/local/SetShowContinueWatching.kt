/*
 * Writes the continue watching visibility flag into the preferences being edited.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setShowContinueWatching(enabled: Boolean) {
    this[AppSettings.SHOW_CONTINUE_WATCHING_KEY] = enabled
}
