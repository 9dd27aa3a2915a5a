/*
 * Writes the recent movies visibility flag into the preferences being edited.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setShowRecentMovies(enabled: Boolean) {
    this[AppSettings.SHOW_RECENT_MOVIES_KEY] = enabled
}
