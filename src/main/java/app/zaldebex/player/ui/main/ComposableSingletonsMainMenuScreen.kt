/*
 * Holds two fixed RowScope composable lambdas for button contents: a text-only close label, and a
 * play icon followed by a watch label.
 */
package app.zaldebex.player.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainMenuScreen {

    internal val lambda_638646305: @Composable RowScope.() -> Unit = {
        Text("FERMER")
    }

    /**
     * An 8 dp spacer separates the icon from the label, and the icon's null contentDescription
     * leaves only the text for accessibility services.
     */
    internal val lambda_6571824: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text("REGARDER")
    }
}
