/*
 * Holds three composable lambdas as shared values: two RowScope button labels, one with a left
 * arrow and "RETOUR" and one reading "Plus tard", and a navigation destination content that shows
 * StartupScreen.
 */
package app.zaldebex.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal object ComposableSingletonsMainActivityKt {
    internal val `lambda$-1591046739`: @Composable RowScope.() -> Unit = {
        Text("\u2190 RETOUR")
    }

    internal val `lambda$1663180030`: @Composable RowScope.() -> Unit = {
        Text("Plus tard")
    }

    internal val `lambda$1500437754`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        StartupScreen()
    }
}
