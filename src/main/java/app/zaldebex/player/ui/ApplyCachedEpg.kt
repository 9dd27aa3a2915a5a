/*
 * Swaps MainViewModel's program list for a cached one.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram

/**
 * Publishes the cached programs.
 */
internal fun MainViewModel.applyCachedEpg(programs: List<EpgProgram>) {
    // Replaces the whole list; nothing is merged.
    epgPrograms = programs
}
