/*
 * Writes the live player list flag under a key built from its name on each call.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setLivePlayerListEnabled(enabled: Boolean) {
    this[PreferencesKeys.booleanKey("live_player_list_enabled")] = enabled
}
