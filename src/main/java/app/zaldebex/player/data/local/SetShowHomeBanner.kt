/*
 * Writes the home banner visibility flag into the preferences being edited.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setShowHomeBanner(enabled: Boolean) {
    this[AppSettings.SHOW_HOME_BANNER_KEY] = enabled
}
