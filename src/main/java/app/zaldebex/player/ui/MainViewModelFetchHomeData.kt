/*
 * Pushes the three home-screen lists into the view model through its setters, in the order movies,
 * documentaries, then events.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie

import kotlin.Pair

fun MainViewModel.applyHomeData(
    fhdMovies: List<Movie>,
    topDocumentaries: List<Movie>,
    events: List<Pair<LiveStream, EpgProgram?>>
) {
    setLatestFhdMovies(fhdMovies)
    setTopDocumentaries(topDocumentaries)
    setExplorerEvents(events)
}
