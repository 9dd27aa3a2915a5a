/*
 * Stores the given movie info, or null, on the view model.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.MovieInfo

internal fun MainViewModel.applyMovieInfo(info: MovieInfo?) {
    movieInfo = info
}
