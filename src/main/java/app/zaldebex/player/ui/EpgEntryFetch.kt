package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream

internal class EpgEntryFetch(
    private val stream: LiveStream,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): Pair<Int, EpgProgram?> {
        val streamId = stream.streamId
        // With no repository the pair carries a null programme, and the stream is left out of the
        // map.
        val repo = viewModel.repository ?: return Pair(streamId, null)
        val result = repo.getShortEpg(viewModel.username, viewModel.password, stream.streamId)
        // Keeps only the first listing; null when the result or its listings are null or empty.
        return Pair(streamId, result?.epgListings?.firstOrNull())
    }
}
