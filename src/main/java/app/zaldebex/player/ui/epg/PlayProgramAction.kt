/*
 * Binds one program to the onPlay callback as a no-argument action, so it can act as a click
 * handler that plays that program.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.EpgProgram

internal class PlayProgramAction(
    private val onPlay: (EpgProgram) -> Unit,
    private val program: EpgProgram,
) : () -> Unit {
    override fun invoke() {
        onPlay(program)
    }
}
