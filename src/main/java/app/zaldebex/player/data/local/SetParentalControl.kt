/*
 * Writes the parental control on/off flag into the preferences being edited.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setParentalControl(enabled: Boolean) {
    this[AppSettings.PARENTAL_CONTROL_KEY] = enabled
}
