/*
 * Writes the live recent group flag under a key built from its name on each call.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setLiveRecentGroupEnabled(enabled: Boolean) {
    this[PreferencesKeys.booleanKey("live_recent_group_enabled")] = enabled
}
