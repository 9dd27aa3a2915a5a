/*
 * Stores the given DNS provider string unchanged in a preferences edit.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import app.zaldebex.player.data.local.AppSettings.Companion.DNS_KEY

private suspend fun MutablePreferences.setDnsProvider(provider: String) {
    this[DNS_KEY] = provider
}
