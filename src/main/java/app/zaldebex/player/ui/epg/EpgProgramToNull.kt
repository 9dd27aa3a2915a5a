/*
 * A stateless singleton function that ignores the program it gets and always returns null.
 */
package app.zaldebex.player.ui.epg

import app.zaldebex.player.data.model.EpgProgram

internal object EpgProgramToNull : (EpgProgram) -> Any? {
    override fun invoke(program: EpgProgram): Any? = null
}
