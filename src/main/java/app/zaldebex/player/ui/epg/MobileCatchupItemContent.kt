/*
 * Renders the catch-up row at a lazy list index. It looks up the programme, works out whether it
 * is selected and whether catch-up is available, and passes CatchupProgramRow remembered actions
 * that wrap the supplied handlers.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.zaldebex.player.data.model.EpgProgram

/**
 * Contenu d'une ligne de programme dans la liste de rattrapage.
 */
class MobileCatchupItemContent(
    private val items: List<EpgProgram>,
    private val selectedProgram: EpgProgram?,
    private val catchupAvailableFor: (EpgProgram) -> Boolean,
    private val decodeText: (String?) -> String,
    private val onProgramSelected: (EpgProgram) -> Unit,
    private val onPlay: (EpgProgram) -> Unit,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or the lookup throws.
        val program = items[index]
        // Selection is matched by start timestamp only, so a null selection highlights nothing and
        // any programme with the same start timestamp also shows as selected.
        val isSelected = selectedProgram?.startTimestamp == program.startTimestamp
        val hasCatchup = catchupAvailableFor(program)
        // Keying remember on the handler and the programme keeps the same action instance across
        // recompositions until one of them changes.
        val onSelect = remember(onProgramSelected, program) { SelectProgramAction(onProgramSelected, program) }
        val onCatchup = remember(onProgramSelected, program, catchupAvailableFor, onPlay) {
            SelectAndPlayProgramAction(onProgramSelected, program, catchupAvailableFor, onPlay)
        }
        // The local onPlay shadows the property, hence this.onPlay, and this play action is passed
        // to the row's onDownload slot.
        val onPlay = remember(this.onPlay, program) { PlayProgramAction(this.onPlay, program) }
        CatchupProgramRow(
            program = program,
            isSelected = isSelected,
            isDownloadable = hasCatchup,
            decodeText = decodeText,
            onFocused = onSelect,
            onClick = onCatchup,
            onDownload = onPlay,
        )
    }
}
