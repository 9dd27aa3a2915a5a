package app.zaldebex.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.TvUpdateButton
import app.zaldebex.player.utils.ZaldebexRelease

// ════════════════════════════════════════════════════════════════════
// ─── Dialogue de mise à jour : texte, progression et erreur ──────
@Composable
private fun UpdateDialogText(
    release: ZaldebexRelease,
    updateProgress: State<Int?>,
    updateError: State<String?>,
) {
    Column {
        Text(
            if (updateProgress.value != null) "Téléchargement en cours..."
            else "Une nouvelle version ZALDEBEX (" + release.versionName + ") est disponible. Voulez-vous la télécharger ?"
        )
        if (updateProgress.value != null) {
            Spacer(modifier = Modifier.height(16.dp))
            // Progress arrives as a percentage from 0 to 100 and the indicator wants 0 to 1, so 45
            // becomes 0.45. The enclosing null check guarantees a value here.
            LinearProgressIndicator(
                progress = updateProgress.value!! / 100f,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "${updateProgress.value}%",
                modifier = Modifier.align(Alignment.End),
            )
        }
        if (updateError.value != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(updateError.value!!, color = MaterialTheme.colorScheme.error)
        }
    }
}

// ─── Bouton principal : lance (ou relance) le téléchargement ─────
// Masqué pendant le téléchargement ; reçoit le focus à l'ouverture du dialogue.
@Composable
private fun UpdateDialogConfirmButton(
    release: ZaldebexRelease,
    model: MainViewModel,
    confirmFocusRequester: FocusRequester,
    updateProgress: State<Int?>,
    updateError: State<String?>,
) {
    // While a download runs this button is not composed, so it cannot start a second download.
    if (updateProgress.value == null) {
        // Keyed on the release, so focus is requested again when a different release is shown. It
        // is also requested when the button comes back after a download ends, because the effect
        // re-enters composition.
        LaunchedEffect(release) {
            confirmFocusRequester.requestFocus()
        }
        // The old error is cleared before the new attempt, so a previous failure message does not
        // stay on screen while retrying.
        val onClick = {
            model.clearUpdateError()
            model.downloadUpdate(release)
        }
        TvUpdateButton(
            if (updateError.value != null) "Réessayer" else "Télécharger",
            true,
            Modifier.focusRequester(confirmFocusRequester),
            onClick,
        )
    }
}

// Contenu texte d'un bouton Material pour la confirmation (non utilisé sur TV).
@Composable
private fun RowScope.UpdateDialogConfirmButtonContent(updateError: State<String?>) {
    Text(if (updateError.value != null) "Réessayer" else "Télécharger")
}

// ─── Bouton secondaire : reporter la mise à jour ─────────────────
@Composable
private fun UpdateDialogDismissButton(
    model: MainViewModel,
    updateProgress: State<Int?>,
) {
    // Also hidden during a download, so the dialog cannot be dismissed partway through.
    if (updateProgress.value == null) {
        TvUpdateButton("Plus tard", false) {
            model.setUpdateAvailable(null)
            model.clearUpdateError()
        }
    }
}

// ════════════════════════════════════════════════════════════════════
// ─── Chrome TV : branchement du drawer latéral ───────────────────
@Composable
private fun AppSideNavigation(
    topDestinations: List<Screen>,
    bottomDestinations: List<Screen>,
    onNavigate: (Screen) -> Unit,
    isTv: Boolean,
    drawerFocusRequester: FocusRequester,
    currentRoute: String?,
    homeFocusRequester: FocusRequester,
    model: MainViewModel,
    liveFocusRequester: FocusRequester,
    filmsFocusRequester: FocusRequester,
    seriesFocusRequester: FocusRequester,
    pendingContentFocusToken: Long,
    activity: MainActivity?,
    currentBackStackEntry: State<NavBackStackEntry?>,
    drawerOpen: MutableState<Boolean>,
) {
    val currentDestination = currentBackStackEntry.value?.destination
    // The drawer only expands on TV. Elsewhere it stays collapsed whatever drawerOpen holds.
    val drawerExpanded = isTv && drawerOpen.value
    // Cible du focus dans le contenu : uniquement si l'écran courant a de quoi le recevoir
    val pendingContentFocusRequester = when {
        // Home needs no data check. The other screens give no focus target until their categories
        // are loaded.
        currentRoute == Screen.Home.route -> homeFocusRequester
        currentRoute == Screen.Live.route && model.categories.isNotEmpty() -> liveFocusRequester
        currentRoute == Screen.Films.route && model.vodCategories.isNotEmpty() -> filmsFocusRequester
        currentRoute == Screen.Series.route && model.seriesCategories.isNotEmpty() -> seriesFocusRequester
        else -> null
    }
    TvSideNavigation(
        currentDestination,
        topDestinations,
        bottomDestinations,
        onNavigate,
        drawerExpanded,
        drawerFocusRequester,
        pendingContentFocusRequester,
        pendingContentFocusToken,
    ) {
        // With no activity, the exit action does nothing. finishAndRemoveTask also removes the
        // task from recents.
        activity?.finishAndRemoveTask()
    }
}
