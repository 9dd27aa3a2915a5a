/*
 * Stores the live stream format string as given, replacing any earlier value.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setLiveStreamFormat(format: String) {
    this[AppSettings.LIVE_FORMAT_KEY] = format
}
