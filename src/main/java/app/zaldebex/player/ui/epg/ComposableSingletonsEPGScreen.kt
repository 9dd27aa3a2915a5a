/*
 * Keeps composable content lambdas for the EPG screen's buttons and a filter label as vals on one
 * object. Each lambda is therefore created once, and the same instance is passed on every use.
 */
package app.zaldebex.player.ui.epg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The RowScope receivers let icon, spacer and text sit side by side in a button's content row; the
 * Tout label takes no receiver, so it fits any composable slot.
 */
object ComposableSingletonsEPGScreen {

    // Contenu du bouton LIRE.
    internal val `lambda$_526062105`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("LIRE")
    }

    // Contenu du bouton de lecture depuis le debut du programme.
    internal val `lambda$1547516253`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("REGARDER DEPUIS LE D\u00c9BUT")
    }

    // Libelle du filtre "Tout".
    internal val `lambda$_1576223989`: @Composable () -> Unit = {
        Text("Tout")
    }

    // Contenu du bouton de retour au direct.
    internal val `lambda$874221336`: @Composable RowScope.() -> Unit = {
        Text("RETOUR AU DIRECT")
    }
}
