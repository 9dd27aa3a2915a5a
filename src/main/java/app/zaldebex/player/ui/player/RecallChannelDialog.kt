/*
 * Shows the recent-channel list as an overlay panel on the right edge of the screen, or skips the
 * panel when a stored preference asks for direct recall. In direct mode it selects the entry at
 * index 1 at once, or dismisses when fewer than two names exist. Otherwise it builds a full-width
 * Dialog with up to six numbered buttons and a close button. After two frames it focuses the first
 * button, or the close button when the list is empty, and it removes the window dimming. It
 * reports the chosen position through onSelect or a close through onDismiss.
 */
package app.zaldebex.player.ui.player

import android.content.Context
import android.view.KeyEvent as AndroidKeyEvent
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import app.zaldebex.player.ui.requestFocusSafely

@Composable
fun RecallChannelDialog(
    names: List<String>,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit
) {
    val context = LocalContext.current
    // The preference is read only once and kept by remember, so a later change to "recall_direct"
    // is not seen while this call stays in composition.
    val recallDirect = remember {
        context.getSharedPreferences("remote_controls", Context.MODE_PRIVATE)
            .getBoolean("recall_direct", false)
    }
    if (recallDirect) {
        LaunchedEffect(Unit) {
            // Index 1 is the second entry, so with ["A", "B"] this selects "B". With one name or
            // none there is nothing to switch to, so the dialog is dismissed instead.
            if (names.size > 1) onSelect(1) else onDismiss()
        }
        // Returning here means no Dialog is ever composed in direct mode, and the Unit-keyed
        // effect runs only once.
        return
    }
    val initialFocus = remember { FocusRequester() }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false) // large largeur
    ) {
        // Attend deux frames avant de donner le focus
        val localView = androidx.compose.ui.platform.LocalView.current
        // Focus is requested only after two frames, so the node that carries initialFocus has been
        // composed inside the dialog window.
        LaunchedEffect(Unit) {
            withFrameNanos {}
            withFrameNanos {}
            requestFocusSafely(initialFocus)
        }
        // Retire l'assombrissement derrière le Dialog
        SideEffect {
            (localView.parent as? DialogWindowProvider)?.window?.apply {
                // SideEffect runs after every successful recomposition, so the no-dim settings are
                // applied again each time. If the parent is not a DialogWindowProvider, nothing
                // changes.
                setDimAmount(0f)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.CenterEnd) {
            // The preview handler consumes Back only when at least 500 ms separate the key-down
            // time from the event time. A 600 ms hold is swallowed, while a short press falls
            // through to onDismissRequest.
            Column(
                modifier = Modifier
                    .width(360.dp)
                    .background(Color(0xFF071A29).copy(alpha = 0.78f), RoundedCornerShape(18.dp))
                    .padding(18.dp)
                    // Un appui long sur Retour est consommé ici
                    .onPreviewKeyEvent { ev ->
                        ev.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_BACK &&
                            ev.nativeKeyEvent.eventTime - ev.nativeKeyEvent.downTime >= 500L
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("RECALL · DERNIÈRES CHAÎNES", color = Color.Cyan)
                Column {
                    if (names.isEmpty()) Text("Aucune chaîne récente.", color = Color.White)
                    // Only the first six names get buttons. The index stays the position in the
                    // full list, so onSelect receives a value from 0 to 5.
                    names.take(6).forEachIndexed { index, name ->
                        val focused = remember(index) { mutableStateOf(false) }
                        OutlinedButton(
                            onClick = { onSelect(index) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .let { if (index == 0) it.focusRequester(initialFocus) else it }
                                .onFocusChanged { focused.value = it.isFocused },
                            border = BorderStroke(
                                width = if (focused.value) 3.dp else 1.dp,
                                color = if (focused.value) Color.Cyan else Color.Gray
                            )
                        ) { Text("${index + 1}. $name", color = Color.White, overflow = TextOverflow.Ellipsis, maxLines = 1) }
                    }
                }
                // initialFocus is attached to exactly one node, the first button when names exist
                // or this close button when the list is empty, so the delayed focus request always
                // has a target.
                TextButton(onClick = onDismiss, modifier = if (names.isEmpty()) Modifier.focusRequester(initialFocus) else Modifier) {
                    Text("Fermer")
                }
            }
        }
    }
}
