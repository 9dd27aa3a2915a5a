package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Forwards one value per upstream snapshot, so repeated identical snapshots reach the downstream
 * collector repeatedly.
 */
internal class ActivationLicenseMapCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<ActivationLicense?>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only the expiry decides whether a license exists; a stored URL without an expiry still
        // yields null.
        val expiresAtMs = value[AppSettings.ACTIVATION_EXPIRES_AT_KEY]
        // No stored expiry means no license; a missing server URL falls back to the default one.
        collector.emit(
            if (expiresAtMs != null) {
                ActivationLicense(
                    expiresAtMs,
                    value[AppSettings.ACTIVATION_SERVER_URL_KEY] ?: "https://activation.example/",
                )
            } else {
                null
            }
        )
    }
}
