/*
 * Runs one EpgEntryFetch per stream on the caller's scope and waits for all of them, returning
 * stream-id and programme pairs in input order; awaitAll rethrows if any fetch fails.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class EpgEntriesCollect(
    private val result: List<LiveStream>,
    private val viewModel: MainViewModel,
) {
    // Fetches the current programme for the first 30 streams in parallel
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<Int, EpgProgram?>> =
        result.take(30).map { stream ->
            scope.async { EpgEntryFetch(stream, viewModel).invoke() }
        }.awaitAll()
}
