/*
 * Holds one fixed RowScope composable lambda for a watch button: a play icon, an 8 dp gap and a
 * bold label.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsZaldebexTvHomeScreen {

    /**
     * The icon has a null contentDescription, so accessibility services read only the REGARDER
     * text.
     */
    internal val lambda_971657471: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(8.dp))
        Text("REGARDER", fontWeight = FontWeight.Bold)
    }
}
