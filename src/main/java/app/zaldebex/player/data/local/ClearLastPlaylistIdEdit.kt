/*
 * Removes the remembered playlist id in a preferences edit but still sets the choice-made flag to
 * true, so the flag does not depend on an id being present.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import app.zaldebex.player.data.local.AppSettings.Companion.LAST_PLAYLIST_ID
import app.zaldebex.player.data.local.AppSettings.Companion.PLAYLIST_CHOICE_MADE_KEY

private suspend fun MutablePreferences.clearLastPlaylistId() {
    remove(LAST_PLAYLIST_ID)
    this[PLAYLIST_CHOICE_MADE_KEY] = true
}
