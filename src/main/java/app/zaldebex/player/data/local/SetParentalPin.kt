/*
 * Stores the parental PIN string exactly as passed, overwriting any earlier value.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setParentalPin(pin: String) {
    this[AppSettings.PARENTAL_PIN_KEY] = pin
}
