package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Collector che estrae il DNS dalle preferenze con fallback a 8.8.8.8. */
class DnsFlowCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val dns = value[AppSettings.DNS_KEY] ?: "8.8.8.8"
        downstream.emit(dns)
    }
}
