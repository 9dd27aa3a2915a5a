package app.zaldebex.player.ui.activation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the activation screen.
 */
internal object ComposableSingletonsActivationScreenKt {

    // Content of the "back" text button.
    internal val `lambda$388484126`: @Composable RowScope.() -> Unit = {
        Text("Retour")
    }
}
