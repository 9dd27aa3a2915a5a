/*
 * Stores the chosen playlist id and sets the choice-made flag in the same edit, just as clearing
 * the id also sets that flag.
 */
package app.zaldebex.player.data.local

import androidx.datastore.preferences.core.MutablePreferences
import app.zaldebex.player.data.local.AppSettings.Companion.LAST_PLAYLIST_ID
import app.zaldebex.player.data.local.AppSettings.Companion.PLAYLIST_CHOICE_MADE_KEY

private suspend fun MutablePreferences.setLastPlaylistId(id: Int) {
    this[LAST_PLAYLIST_ID] = id
    this[PLAYLIST_CHOICE_MADE_KEY] = true
}
