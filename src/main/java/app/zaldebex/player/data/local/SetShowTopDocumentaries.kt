package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Stores whether the top documentaries section is shown. */
fun MutablePreferences.setShowTopDocumentaries(enabled: Boolean) {
    // Overwrites any earlier value; the flag is saved when the enclosing edit commits.
    this[AppSettings.SHOW_TOP_DOCUMENTARIES_KEY] = enabled
}
