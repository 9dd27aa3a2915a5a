/*
 * Shows a scrollable list of the system player's tracks and reports the pick through onSelect,
 * passing the track's index, or null for the optional clear entry. Closing, by button or outside
 * tap, only calls onDismiss, and the close button takes focus when the dialog first composes.
 */
package app.zaldebex.player.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.zaldebex.player.R
import app.zaldebex.player.ui.requestFocusSafely

/**
 * selectedIndex is matched against each track's index field, not its list position, so a value no
 * track carries marks nothing as selected.
 */
@Composable
fun SystemTrackDialog(
    title: String,
    tracks: List<SystemTrack>,
    selectedIndex: Int,
    showClear: Boolean,
    subtitle: String?,
    onSelect: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered so the same requester survives recomposition and stays bound to the close button.
    val firstFocus = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            LaunchedEffect(Unit) {
                // Wait one frame so the button is attached before requesting focus.
                withFrameNanos { }
                // Keyed on Unit, this runs once each time the dialog enters composition, not on
                // every recomposition.
                requestFocusSafely(firstFocus)
            }
            TextButton(onClick = onDismiss, modifier = Modifier.focusRequester(firstFocus)) { Text(stringResource(R.string.action_close)) }
        },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // An empty list still shows the clear entry and subtitle below this notice when
                // they are provided.
                if (tracks.isEmpty()) Text("Aucune piste compatible exposée par le lecteur système.")
                tracks.forEach { track ->
                    TextButton(onClick = { onSelect(track.index) }, modifier = Modifier.fillMaxWidth()) {
                        // Example: a track with index 2 and a blank mime, while selectedIndex is
                        // 2, reads as a check mark, its language, then "Piste 3", the one-based
                        // position.
                        Text((if (selectedIndex == track.index) "✓ " else "") + "${track.language} · ${track.mime.ifBlank { "Piste ${track.index + 1}" }}")
                    }
                }
                if (showClear) TextButton(onClick = { onSelect(null) }) { Text(stringResource(R.string.action_none)) }
                if (subtitle != null) Text(subtitle)
            }
        },
    )
}
