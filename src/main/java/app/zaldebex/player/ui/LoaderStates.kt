/*
 * Small UI state helpers. StateView joins a read lambda and a write lambda into one property.
 * LiveUiState and SeriesScreenState bundle screen fields, and finishLiveFetch runs the
 * stream-loading stop step for a category.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Series

/** A view of some [MainViewModel] fields as one state value; writing it assigns those fields. */
internal class StateView<S>(private val read: () -> S, private val write: (S) -> Unit) {
    var value: S
        get() = read()
        set(state) = write(state)

    /**
     * Reads the current value once, applies transform, then writes the result back through the
     * write lambda.
     */
    inline fun update(transform: (S) -> S) {
        value = transform(value)
    }
}

internal object LiveUiStrings {
    const val errLoadFailed = "Erreur de chargement"
}

/**
 * isLoadingStreams defaults to isLoading at construction, so a state built with isLoading true and
 * no other flags has both flags true.
 */
internal data class LiveUiState(
    val activePlaylistId: Int?,
    val currentStreams: List<LiveStream>,
    val error: String?,
    val isLoading: Boolean,
    val isLoadingStreams: Boolean = isLoading,
    val memoryWarning: Boolean = false,
    val strings: LiveUiStrings = LiveUiStrings,
)

internal data class SeriesScreenState(
    val currentSeries: List<Series>,
    val isLoading: Boolean,
    val error: String?,
)

/**
 * Builds a StreamsLoadingStop for the category and invokes it at once.
 */
internal fun finishLiveFetch(vm: MainViewModel, categoryId: String) = StreamsLoadingStop(vm, categoryId)()
