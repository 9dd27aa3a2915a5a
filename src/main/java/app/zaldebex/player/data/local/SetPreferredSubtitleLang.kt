/*
 * Stores the preferred subtitle language string as given, replacing any earlier value.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setPreferredSubtitleLang(lang: String) {
    this[AppSettings.PREFERRED_SUBTITLE_KEY] = lang
}
