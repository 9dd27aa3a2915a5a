/*
 * Holds ready-made composable lambdas for the channel screen's icons and button contents, each
 * kept as a single instance in an object. The four icon lambdas take no receiver, while the three
 * button-content lambdas extend RowScope so they can fill a button's row slot.
 */
package app.zaldebex.player.ui.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the channel screen.
 */
internal object ComposableSingletonsChannelScreen {

    /**
     * Tinting with the theme's primary color keeps this icon in step with the active color scheme.
     */
    internal val `lambda$497928118`: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Retour",
            tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * This icon and the next use fixed ARGB tints, so their color stays the same whatever theme is
     * active.
     */
    internal val `lambda$292665307`: @Composable () -> Unit = {
        Icon(Icons.Default.CalendarMonth, "Guide", tint = Color(0xFF1AC763))
    }

    internal val `lambda$_145625939`: @Composable () -> Unit = {
        Icon(Icons.Default.History, "Rattrapage", tint = Color(0xFFFFC229))
    }

    internal val `lambda$165308306`: @Composable () -> Unit = {
        Icon(Icons.Default.Info, "Détails", tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * The content description is null because the LIRE text beside the icon already labels the
     * button, and the 4 dp spacer keeps the icon and text apart.
     */
    internal val `lambda$525111552`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(modifier = Modifier.width(4.dp))
        Text("LIRE")
    }

    internal val `lambda$_258345604`: @Composable RowScope.() -> Unit = {
        Text("VOIR LE RATTRAPAGE")
    }

    /**
     * Text-only row content, like the one above, for a button that needs no icon.
     */
    internal val `lambda$1748731503`: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
    }
}
