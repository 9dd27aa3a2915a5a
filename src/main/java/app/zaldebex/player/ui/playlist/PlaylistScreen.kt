package app.zaldebex.player.ui.playlist

import android.net.Uri
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.theme.focusGlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Écran des playlists Xtream. Il gère son propre Scaffold (FAB), la liste des
// playlists (Cards) et les dialogues d'ajout / édition / suppression.
//
// On reçoit la liste et des callbacks pour les actions.
//
// Navigation D-pad : la liste utilise rememberLazyGridState + FocusRequester pour
// que le focus initial démarre sur la playlist sélectionnée (ou la première).
@Composable
fun PlaylistScreen(
    playlists: List<Playlist>,
    managedLockedCount: Int,
    activePlaylistId: Int?,
    onAdd: (String, String, String, String) -> Unit,
    onUpdate: (Playlist, String, String, String, String) -> Unit,
    onDelete: (Playlist) -> Unit,
    onActivate: (Playlist, onResult: (Boolean) -> Unit) -> Unit,
    onDeactivate: () -> Unit,
    onSync: (String) -> Unit
) {
    // Fixed to false here, so the FAB never shows, the grid has two columns and the initial focus
    // effect always runs.
    val isMobile = false
    val showAddDialog = remember { mutableStateOf(false) }
    val editingPlaylist = remember { mutableStateOf<Playlist?>(null) }
    val deletingPlaylist = remember { mutableStateOf<Playlist?>(null) }
    val showUnlockDialog = remember { mutableStateOf(false) }
    // unlockCode outlives the dialog; only the unlock button resets it.
    var unlockCode by remember { mutableStateOf("") }
    // Playlist dont le bouton ACTIVER est actuellement en cours d'activation
    val activatingPlaylistId = remember { mutableStateOf<Int?>(null) }

    // ── TV : navigation par focus D-pad ───────────────────────────────────────
    // On mémorise l'état de scroll et un FocusRequester sur la playlist courante (ou
    // la première liste si aucune n'est active).
    //
    // withFrameNanos attend la prochaine frame de rendu, puis requestFocusSafely()
    // demande le focus.
    val listState = rememberLazyGridState()
    // A single requester is attached only to the card at initialFocusIndex, and on that card only
    // to its activate button.
    val initialFocusRequester = remember { FocusRequester() }
    // Playlist à mettre en focus initial : la playlist sélectionnée, sinon la première
    val initialFocusIndex = remember(activePlaylistId, playlists) {
        // indexOfFirst returns -1 when activePlaylistId is null or matches no playlist. The null check
        // inside the lambda means a null id never matches.
        val idx = playlists.indexOfFirst { activePlaylistId != null && it.id == activePlaylistId }
        // Falls back to the first card, so focus always has a target. With an empty list this is
        // 0, but the effect below returns before using it.
        if (idx < 0) 0 else idx
    }
    // Keyed on the list size and the target index, so focus is requested again when playlists are
    // added or removed or the selection moves. It is not requested again when an item changes in
    // place.
    LaunchedEffect(playlists.size, initialFocusIndex) {
        // Skips the empty list, where no card carries the requester.
        if (isMobile || playlists.isEmpty()) return@LaunchedEffect
        // Aussitôt la liste composée : on scrolle vers la playlist cible
        listState.scrollToItem(initialFocusIndex)
        // On attend la prochaine frame de rendu, sans délai fixe
        withFrameNanos { }
        // The request must follow the scroll and the frame wait: the target card is composed, and
        // its focusRequester attached, only once the grid has brought it into view.
        initialFocusRequester.requestFocusSafely()
    }

    Scaffold(
        // Bouton d'ajout en mode téléphone uniquement — en mode TV, le bouton "AJOUTER"
        // est déjà visible dans le header, le FAB serait redondant.
        floatingActionButton = {
            if (isMobile) {
                FloatingActionButton(
                    onClick = { showAddDialog.value = true },
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = Color.Black
                ) {
                    // En mode mobile, le FAB contient uniquement l'icône (+)
                    // contentDescription = "Ajouter une playlist" pour l'accessibilité
                    Icon(Icons.Filled.Add, contentDescription = "Ajouter une playlist")
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "LISTES",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Bouton d'ajout en mode TV (en mobile, c'est le FAB ci-dessus)
                if (!isMobile) {
                    // The add action in the header, because the FAB is shown only when isMobile is
                    // true.
                    Button(onClick = { showAddDialog.value = true }) {
                        Icon(Icons.Filled.Add, null)
                        Spacer(Modifier.size(6.dp))
                        Text("AJOUTER")
                    }
                }
            }

            // The unlock button appears only while managedLockedCount is positive.
            if (managedLockedCount > 0) {
                // The code is cleared each time the dialog opens, so a previous entry never
                // reappears.
                Button(
                    onClick = {
                        unlockCode = ""
                        showUnlockDialog.value = true
                    },
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp)
                ) {
                    Text("DÉVERROUILLER LES LISTES", fontWeight = FontWeight.Bold)
                }
            }

            // État vide : message centré quand aucune playlist n'est enregistrée
            if (playlists.isEmpty()) {
                // The empty state replaces the grid entirely, so no card carries
                // initialFocusRequester.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Aucune liste Xtream enregistrée",
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
                    )
                }
            } else {
                // ── Grille de listes (même layout en mobile et TV) ──────────────
                // 1 colonne sur mobile, 2 colonnes sur TV
                val cols = if (isMobile) 1 else 2

                // Two fixed columns while isMobile is false.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(cols),
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys are playlist ids, so a card keeps its remembered focus state when the
                    // list is reordered or trimmed; two playlists with the same id would make the
                    // lazy grid throw.
                    itemsIndexed(playlists, key = { _, it -> it.id }) { index, playlist ->
                        ModernPlaylistEntry(
                            playlist = playlist,
                            isActive = playlist.id == activePlaylistId,
                            isActivating = activatingPlaylistId.value == playlist.id,
                            focusRequester = if (index == initialFocusIndex) initialFocusRequester else null,
                            onActivate = {
                                activatingPlaylistId.value = playlist.id
                                onActivate(playlist) { _ ->
                                    // Either result clears the marker that disables this card's
                                    // button and shows the spinner, so a failed one can be retried;
                                    // a marker another card has taken since stays.
                                    if (activatingPlaylistId.value == playlist.id) activatingPlaylistId.value = null
                                }
                            },
                            onDeactivate = {
                                activatingPlaylistId.value = null
                                onDeactivate()
                            },
                            onEdit = { editingPlaylist.value = playlist },
                            onDelete = { deletingPlaylist.value = playlist }
                        )
                    }
                }
            }
        }

        // The add dialog closes only after onAdd returns; Annuler and dismissing call
        // nothing.
        if (showAddDialog.value) {
            PlaylistFormDialog(
                playlist = null,
                onDismiss = { showAddDialog.value = false },
                onSubmit = { name, host, user, password ->
                    onAdd(name, host, user, password)
                    showAddDialog.value = false
                }
            )
        }

        // onUpdate receives the instance captured when Edit was pressed, not one re-read
        // from playlists.
        editingPlaylist.value?.let { existing ->
            PlaylistFormDialog(
                playlist = existing,
                onDismiss = { editingPlaylist.value = null },
                onSubmit = { name, host, user, password ->
                    onUpdate(existing, name, host, user, password)
                    editingPlaylist.value = null
                }
            )
        }

        // Deletion also works on the captured instance. Dismissing or cancelling clears it without
        // calling onDelete.
        deletingPlaylist.value?.let { toDelete ->
            AlertDialog(
                onDismissRequest = { deletingPlaylist.value = null },
                title = { Text("Supprimer cette playlist ?") },
                text = { Text("Supprimer « ${toDelete.name} » de cet appareil ?") },
                confirmButton = {
                    TextButton(onClick = {
                        onDelete(toDelete)
                        deletingPlaylist.value = null
                    }) { Text("Supprimer") }
                },
                dismissButton = {
                    TextButton(onClick = { deletingPlaylist.value = null }) { Text("Annuler") }
                }
            )
        }

        if (showUnlockDialog.value) {
            // The field accepts only digits, up to 6. An edit that breaks either rule is dropped
            // whole, so pasting 12a4 leaves the code unchanged.
            AlertDialog(
                onDismissRequest = { showUnlockDialog.value = false },
                title = { Text("Déverrouiller les listes ?") },
                text = {
                    OutlinedTextField(
                        value = unlockCode,
                        onValueChange = { value ->
                            if (value.length <= 6 && value.all { it.isDigit() }) unlockCode = value
                        },
                        label = { Text("CODE") },
                        singleLine = true
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        if (unlockCode.length == 6) {
                            // Reached only with exactly 6 digits. A shorter code leaves the dialog
                            // open and calls nothing.
                            onSync(unlockCode)
                            showUnlockDialog.value = false
                        }
                    }) { Text("DÉVERROUILLER") }
                },
                dismissButton = {
                    TextButton(onClick = { showUnlockDialog.value = false }) { Text("ANNULER") }
                }
            )
        }
    }
}
@Composable
fun ModernPlaylistEntry(
    playlist: Playlist,
    isActive: Boolean,
    isActivating: Boolean = false,
    focusRequester: FocusRequester? = null,
    onActivate: () -> Unit,
    onDeactivate: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // Carte de playlist en mode texte.
    //
    // Playlist Xtream              → ACTIVER/DÉSACTIVER + Édition + Suppression
    // Playlist gérée depuis le site → ACTIVER/DÉSACTIVER uniquement
    val hasFocus = remember { mutableStateOf(false) }
    // True whenever managedPlaylistId is set. Such cards show the managed subtitle and get no edit
    // or delete buttons.
    val isManaged = playlist.managedPlaylistId != null

    // focusGroup groups the card's buttons for D-pad traversal. hasFocus, unlike isFocused, stays
    // true while any child button holds focus, so the glow covers the whole card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            // Regroupement de focus pour le D-pad TV
            .focusGroup()
            .onFocusChanged { hasFocus.value = it.hasFocus }
            .focusGlow(hasFocus.value),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                playlist.name,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                if (isManaged) "Playlist gérée depuis le site" else "Playlist Xtream enregistrée",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
            Text(
                text = if (isActive) "Playlist active" else "Playlist inactive",
                style = MaterialTheme.typography.labelMedium,
                color = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 6.dp)
            )
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.CalendarMonth,
                    contentDescription = null,
                    tint = playlistExpirationColor(playlist.expiresAtMillis),
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = playlistExpirationLabel(playlist.expiresAtMillis),
                    style = MaterialTheme.typography.bodySmall,
                    color = playlistExpirationColor(playlist.expiresAtMillis)
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The requester goes on the activate button, so initial focus lands on
                // ACTIVER/DÉSACTIVER rather than on edit or delete.
                val activateButtonModifier = Modifier.weight(1f).then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
                // Disabled while activating, so further presses cannot start another selection for
                // this card.
                Button(
                    modifier = activateButtonModifier,
                    colors = if (isActive) {
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                            contentColor = MaterialTheme.colorScheme.onSurface
                        )
                    } else {
                        ButtonDefaults.buttonColors()
                    },
                    enabled = !isActivating,
                    onClick = { if (isActive) onDeactivate() else onActivate() }
                ) {
                    // The spinner takes the icon's place, so the label stays in the same position.
                    if (isActivating) {
                        CircularProgressIndicator(
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(16.dp)
                        )
                    } else {
                        Icon(if (isActive) Icons.Filled.Stop else Icons.Filled.PlayArrow, null)
                    }
                    Spacer(Modifier.width(5.dp))
                    // Activation takes priority over the active state, so an active card shows
                    // ACTIVATION… while a selection is running.
                    val activateLabel = if (isActivating) "ACTIVATION…" else if (isActive) "DÉSACTIVER" else "ACTIVER"
                    Text(
                        activateLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                if (!isManaged) {
                    IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, "Édition") }
                    IconButton(
                        onClick = onDelete,
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Icon(Icons.Filled.Delete, "Suppression")
                    }
                }
            }
        }
    }
}

private fun playlistExpirationLabel(expiresAtMillis: Long?): String {
    if (expiresAtMillis == null) return "Expiration non communiquée"
    // A timestamp equal to the current time already counts as expired. A null value means no
    // expiry is known.
    val expired = expiresAtMillis <= System.currentTimeMillis()
    val date = formatPlaylistDate(expiresAtMillis)
    return if (expired) "Playlist expirée le $date" else "Expire le $date"
}

@Composable
private fun playlistExpirationColor(expiresAtMillis: Long?): Color =
    when {
        expiresAtMillis == null -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
        // Uses the same <= rule as playlistExpirationLabel, so the colour and the wording agree on
        // what is expired.
        expiresAtMillis <= System.currentTimeMillis() -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.primary
    }

private fun formatPlaylistDate(timestamp: Long): String {
    // Month names are always French. The date uses the device's default time zone, so the same
    // timestamp can print as a different day on another device.
    val formatter = SimpleDateFormat("d MMMM yyyy", Locale.FRENCH)
    return formatter.format(Date(timestamp))
}

@Composable
fun PlaylistFormDialog(
    playlist: Playlist?,
    onDismiss: () -> Unit,
    onSubmit: (String, String, String, String) -> Unit
) {
    // Initialisation des champs : en édition, les champs sont pré-remplis avec les valeurs
    // actuelles ; le mot de passe commence toujours vide.
    var name by remember(playlist) { mutableStateOf(playlist?.name ?: "") }
    var host by remember(playlist) { mutableStateOf(playlist?.host ?: "") }
    var user by remember(playlist) { mutableStateOf(playlist?.user ?: "") }
    // Every field is keyed on playlist, so passing a different playlist resets all four. The
    // password is never prefilled, and an empty one is passed on when editing.
    var password by remember(playlist) { mutableStateOf("") }
    // isEdit also relaxes the submit rule. Host must start with http (https passes too) and user
    // must be non-blank after trimming. Password is required only when adding.
    val isEdit = playlist != null
    // Activer le bouton uniquement si toutes les conditions sont remplies
    // Pour un ajout, le mot de passe est obligatoire ; pour une modification il est optionnel
    val canSubmit = host.trim().startsWith("http") && user.trim().isNotEmpty() && 
                    (isEdit || password.trim().isNotEmpty())

    // Détection automatique du format URL Xtream complet.
    // Si l'utilisateur colle une URL complète du type :
    //   http://serveur/get.php?username=xxx&password=yyy&type=m3u_plus&output=ts
    // on extrait automatiquement les trois champs séparément, pour préremplir le formulaire.
    //
    // L'URL racine est reconstruite avec scheme + host + port (sans le chemin ni les paramètres).
    fun autoDetect(value: String) {
        // Only text containing both markers is parsed. Anything else is stored as typed, so
        // ordinary typing in the host field behaves normally.
        if (value.contains("username=") && value.contains("password=")) {
            try {
                val (linkHost, linkUser, linkPassword) = xtreamLinkParts(value)
                if (linkUser != null) user = linkUser
                if (linkPassword != null) password = linkPassword
                // When the rebuilt root does not start with http, for example because the pasted
                // text had no scheme, host keeps its previous value and the pasted text is not
                // shown in the field.
                if (linkHost.startsWith("http")) host = linkHost
            } catch (_: Exception) {
                // If parsing throws, the raw text is kept as the host.
                host = value
            }
        } else {
            host = value
        }
    }

    // AlertDialog Material3 avec champs TextField stylés
    // Le titre et le bouton de confirmation s'adaptent selon qu'on est en ajout ou édition
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isEdit) "Modifier la playlist" else "Nouvelle playlist", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Nom affiché dans le dialog :
                // on le normalise en temps réel (lettres + chiffres + espaces, majuscules).
                OutlinedTextField(
                    value = name,
                    onValueChange = { value ->
                        name = value
                            .filter { it.isLetterOrDigit() || it.isWhitespace() }
                            .uppercase()
                    },
                    label = { Text("NOM") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // Champ URL Xtream : la détection automatique peut remplir Host + User + password
                // si l'utilisateur colle directement une URL complète de type get.php
                OutlinedTextField(
                    value = host,
                    onValueChange = { value ->
                        autoDetect(value)
                    },
                    label = { Text("URL HOST") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // The user is stored as typed; it is trimmed only for the submit check and when
                // submitted.
                OutlinedTextField(
                    value = user,
                    onValueChange = { user = it },
                    label = { Text("UTILISATEUR") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // Champ mot de passe : obligatoire pour un ajout, optionnel en édition
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("MOT DE PASSE") },
                    singleLine = true,
                    // Message additionnel visible uniquement en mode édition
                    supportingText = if (isEdit) { { Text("Laissez vide pour garder l'actuel") } } else null,
                    shape = RoundedCornerShape(12.dp)
                )
            }
        },
        confirmButton = {
            Button(
                enabled = canSubmit,
                shape = RoundedCornerShape(8.dp),
                onClick = {
                    // On transmet les champs nettoyés (trim) à la callback.
                    onSubmit(name.trim(), host.trim(), user.trim(), password.trim())
                }
            ) { Text(if (isEdit) "Mettre à jour" else "Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        shape = RoundedCornerShape(24.dp),
        containerColor = MaterialTheme.colorScheme.surface
    )
}

/** Root URL (scheme, host, port), username and password of a pasted get.php link. */
internal fun xtreamLinkParts(value: String): Triple<String, String?, String?> {
    val uri = Uri.parse(value)
    val username = uri.getQueryParameter("username")
    val password = uri.getQueryParameter("password")
    val root = "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
    return Triple(root, username, password)
}
