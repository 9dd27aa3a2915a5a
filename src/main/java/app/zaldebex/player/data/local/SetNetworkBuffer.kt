/*
 * Stores the network buffer level string unchanged, replacing any earlier value.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setNetworkBuffer(level: String) {
    this[AppSettings.NETWORK_BUFFER_KEY] = level
}
