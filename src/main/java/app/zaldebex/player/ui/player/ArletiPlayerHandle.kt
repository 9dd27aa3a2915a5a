/*
 * Wraps a prepared MediaPlayer so the screen can list, read and switch its tracks, and turns every
 * failure of those calls into a neutral result.
 */
package app.zaldebex.player.ui.player

import android.media.MediaFormat
import android.media.MediaPlayer

/** The system MediaPlayer behind the VideoView, once prepared: its tracks and their selection. */
class ArletiPlayerHandle(private val player: MediaPlayer) {
    /**
     * SystemTrack.index is the track's position in the full trackInfo array, not in the filtered
     * list, because selectTrack and deselectTrack expect that position.
     */
    fun tracks(type: Int): List<SystemTrack> = runCatching {
        player.trackInfo.withIndex().filter { it.value.trackType == type }.map { (index, info) ->
            SystemTrack(index, info.trackType, info.language.orEmpty(), info.format?.getString(MediaFormat.KEY_MIME).orEmpty())
        }
    }.getOrDefault(emptyList())

    /**
     * Returns -1 if the call throws, the same value the track dialog uses for "none selected".
     */
    fun selectedTrack(type: Int): Int = runCatching { player.getSelectedTrack(type) }.getOrDefault(-1)

    fun selectTrack(index: Int) {
        runCatching { player.selectTrack(index) }
    }

    fun deselectTrack(index: Int) {
        runCatching { player.deselectTrack(index) }
    }
}
