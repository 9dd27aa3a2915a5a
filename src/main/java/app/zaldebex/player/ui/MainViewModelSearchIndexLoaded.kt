package app.zaldebex.player.ui

import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series

internal suspend fun MainViewModel.buildSearchIndex(model: MainViewModel): MainViewModel.SearchIndex {
    // Collects live streams, movies and series with one scan each; a missing repository yields empty lists.
    val liveStreams = mutableListOf<LiveStream>()
    // Each scan streams items to a callback, so the three catalogues are read one after another.
    model.repository?.scanLiveStreams(model.username, model.password) { liveStreams.add(it) }

    val movies = mutableListOf<Movie>()
    model.repository?.scanVodStreams(model.username, model.password) { movies.add(it) }

    val series = mutableListOf<Series>()
    // keep a copy with the fields the index does not need cleared
    model.repository?.scanSeries(model.username, model.password) {
        // Only plot, cast, director, genre, backdropPath and youtubeTrailer are cleared, holding
        // fewer fields in memory for each series in the index.
        series.add(
            it.copy(
                plot = null, cast = null, director = null, genre = null,
                backdropPath = null, youtubeTrailer = null,
            )
        )
    }
    return MainViewModel.SearchIndex(liveStreams, movies, series)
}
