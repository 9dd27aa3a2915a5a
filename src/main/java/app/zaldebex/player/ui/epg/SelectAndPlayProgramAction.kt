/*
 * A no-argument action that always selects its program and then plays it only when
 * catchupAvailableFor returns true for that program.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.EpgProgram

internal class SelectAndPlayProgramAction(
    private val onProgramSelected: (EpgProgram) -> Unit,
    private val program: EpgProgram,
    private val catchupAvailableFor: (EpgProgram) -> Boolean,
    private val onPlay: (EpgProgram) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onProgramSelected(program)
        // Selection runs first, so the program is selected even when playback is skipped.
        if (catchupAvailableFor(program)) {
            onPlay(program)
        }
    }
}
