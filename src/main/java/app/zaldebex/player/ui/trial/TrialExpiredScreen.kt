/*
 * Renders a fixed, centered lock icon, bold title and message; it takes no parameters, holds no
 * state and offers no button or action.
 */
package app.zaldebex.player.ui.trial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Full-screen block shown once the 7-day trial has ended.
 */
@Composable
fun TrialExpiredScreen() {
    // Filling the screen with centered arrangement keeps the three children stacked in the middle,
    // while the 32 dp padding keeps text off the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription leaves the icon out of accessibility announcements, so the
        // title text carries the meaning.
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        // The French strings are written literally here, so changing the wording means editing
        // this file.
        Text(
            text = "Période d’essai terminée",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 16.dp),
        )
        // Centered text alignment matters for this longer message, which may wrap across lines,
        // unlike the short title.
        Text(
            text = "Votre essai ZALDEBEX de 7 jours est terminé. " +
                "L’activation de l’appareil sera requise pour continuer.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
