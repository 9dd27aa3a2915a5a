package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram

/**
 * Publishes the processed program list.
 */
internal fun MainViewModel.applyProcessedEpg(processed: List<EpgProgram>) {
    // Replaces the whole list rather than merging, so earlier programs are dropped.
    epgPrograms = processed
}
