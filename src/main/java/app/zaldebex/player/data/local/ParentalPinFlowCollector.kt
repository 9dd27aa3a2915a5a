package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Collector che recupera il PIN genitori con valore di default "0000". */
class ParentalPinFlowCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Without a stored PIN, "0000" is emitted, so consumers always get a four-character
        // string.
        val pin = value[AppSettings.PARENTAL_PIN_KEY] ?: "0000"
        downstream.emit(pin)
    }
}
