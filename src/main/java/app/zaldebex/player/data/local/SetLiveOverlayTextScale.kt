/*
 * Stores the live overlay text scale clamped to 0.9–1.3, so 1.5 becomes 1.3.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setLiveOverlayTextScale(scale: Float) {
    this[AppSettings.LIVE_OVERLAY_TEXT_SCALE_KEY] = scale.coerceIn(0.9f, 1.3f)
}
