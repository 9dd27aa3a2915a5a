/*
 * Holds three composable icon lambdas as properties of one object, so every read returns the same
 * lambda instance instead of a new one per call site, ready to pass as slot content in a header
 * preview.
 */
package app.zaldebex.player.ui.preview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Singleton composable lambdas for the MetallicHeader preview.
 * Each lambda draws a single white icon.
 */
object MetallicHeaderPreviewSingletons {

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative.
     */
    val searchIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = Color.White
        )
    }

    /**
     * Built the same way as the search lambda; only the vector differs.
     */
    val playlistPlayIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlaylistPlay,
            contentDescription = null,
            tint = Color.White
        )
    }

    /**
     * Also has no content description, so a labelled button needs its own.
     */
    val settingsIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = null,
            tint = Color.White
        )
    }
}
