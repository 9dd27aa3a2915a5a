/*
 * Binds one program to the selection callback as a no-argument action that selects the program and
 * does not play it.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.EpgProgram

internal class SelectProgramAction(
    private val onProgramSelected: (EpgProgram) -> Unit,
    private val program: EpgProgram,
) : () -> Unit {
    override fun invoke() {
        onProgramSelected(program)
    }
}
