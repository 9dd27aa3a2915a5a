/*
 * Maps each preferences snapshot to an optional activation license by handing the per-value work
 * to ActivationLicenseMapCollector.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

internal class ActivationLicenseMapFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<ActivationLicense?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ActivationLicense?>) {
        // The upstream is cold, so it is only read while a collector is subscribed.
        upstream.collect(ActivationLicenseMapCollector(collector))
    }
}
