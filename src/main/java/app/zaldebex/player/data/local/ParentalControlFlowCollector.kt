package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Collector che trasforma le preferenze nello stato booleano del controllo genitori. */
class ParentalControlFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits false, so the control counts as off until a value has been written.
        val isEnabled = value[AppSettings.PARENTAL_CONTROL_KEY] ?: false
        downstream.emit(isEnabled)
    }
}
