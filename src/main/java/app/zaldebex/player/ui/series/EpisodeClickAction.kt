/*
 * Click handler for one episode row: passes the episode on, filling a null season with the
 * selected season as read at click time.
 */
package app.zaldebex.player.ui.series

import androidx.compose.runtime.MutableState
import app.zaldebex.player.data.model.Episode

internal class EpisodeClickAction(
    private val onEpisodeClick: (Episode) -> Unit,
    private val episode: Episode,
    private val selectedSeasonDelegate: MutableState<Int>
) : () -> Unit {
    override operator fun invoke() {
        onEpisodeClick(episode.copy(season = episode.season ?: (selectedSeasonDelegate.value)))
    }
}
