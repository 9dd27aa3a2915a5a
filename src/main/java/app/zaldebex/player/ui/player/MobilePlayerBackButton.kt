/*
 * Draws a translucent rounded button over the mobile full-screen player that runs the same back
 * handling as the system back gesture, padded clear of system bars and display cutouts.
 */
package app.zaldebex.player.ui.player

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Bouton retour minimal pour le lecteur plein écran mobile.
 */
@Composable
fun MobilePlayerBackButton(modifier: Modifier = Modifier) {
    val dispatcher = androidx.activity.compose.LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // The click lambda is remembered per dispatcher so it stays the same across recompositions;
    // with no dispatcher owner in the composition, a click does nothing.
    val onBack: () -> Unit = remember(dispatcher) { { dispatcher?.onBackPressed() } }
    TextButton(
        onClick = onBack,
        modifier = modifier
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
            containerColor = Color(0xFF04121B).copy(alpha = 0.65f),
            contentColor   = Color.Cyan,
        ),
    ) { }
}
