/*
 * Stores the chosen player engine name as given, replacing any earlier value.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setPlayerEngine(engine: String) {
    this[AppSettings.PLAYER_ENGINE_KEY] = engine
}
