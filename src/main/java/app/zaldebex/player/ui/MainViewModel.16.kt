package app.zaldebex.player.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.ActivationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val playlistDao: PlaylistDao?,
    private val appSettings: AppSettings?,
    private val liveStreamFormat: StateFlow<String>,
) : ViewModel() {
    private var autoLoginJob: Job? = null

    fun liveUrlFor(streamId: Int, directSource: String?): String {
        // Se il relay e configurato, instrada ogni canale attraverso di lui.
        liveStreamProxyBaseUrl?.let { proxy ->
            return "${proxy.trimEnd('/')}/$streamId.ts"
        }
        val format = liveStreamFormat.value
        // The direct source is used only for non-HLS formats. With "hls", the m3u8 URL is always
        // built, even when a source is given.
        if (format != "hls" && !directSource.isNullOrBlank()) return directSource
        val ext = if (format == "hls") "m3u8" else "ts"
        return "$host/live/$username/$password/$streamId.$ext"
    }

    fun setCheckUpdates(enabled: Boolean) {
        // Disattivare il controllo nasconde anche l'avviso di aggiornamento
        // già mostrato.
        if (!enabled) setUpdateAvailable(null)

        viewModelScope.launch { appSettings?.setCheckUpdates(enabled) }
    }

    fun setPreferredSubtitleLang(lang: String) {
        viewModelScope.launch { appSettings?.setPreferredSubtitleLang(lang) }
    }

    /**
     * Sincronizza in background le playlist gestite del cliente; in caso
     * di errore chiama [onFailure] con il messaggio.
     */
    fun syncManagedPlaylists(
        activationManager: ActivationManager,
        pin: String? = null,
        onFailure: (String) -> Unit = {},
    ) {
        viewModelScope.launch {
            when (val r = activationManager.syncManagedPlaylists(pin)) {
                is ActivationResult.Error -> onFailure(r.message)

                is ActivationResult.Ok -> Unit
                is ActivationResult.Success -> setManagedLockedPlaylistCount(r.lockedPlaylistCount)
            }
        }
    }

    /**
     * Rimuove tutte le playlist gestite del cliente e i preferiti orfani.
     * Se la playlist attiva era gestita, azzera anche l'ultima playlist e
     * la sessione attiva. Va su IO.
     */
    suspend fun discardManagedPlaylists() {
        // Waits for any running auto-login to finish stopping before playlists are read and
        // deleted.
        autoLoginJob?.cancelAndJoin()
        val removed = withContext(Dispatchers.IO) {
            val current = appSettings?.lastPlaylistId?.firstOrNull()
            // Read before the deletes below: once the playlist row is gone this lookup would find
            // nothing. With no last playlist id, this is false and the session is kept.
            val wasManaged = current?.let { playlistDao?.getPlaylistById(it)?.managedPlaylistId } != null
            playlistDao?.getManagedPlaylistIds()?.forEach { id ->
                playlistDao?.deletePlaylistByManagedId(id)
            }
            // Runs after the playlist deletes so favorites of the removed playlists count as
            // orphans.
            playlistDao?.deleteOrphanFavorites()
            wasManaged
        }
        // Reset even when the active playlist was not managed.
        setManagedLockedPlaylistCount(0)
        if (removed) {
            appSettings?.clearLastPlaylistId()
            clearActiveSession()
        }
    }

    // Salva la preferenza auto-login.
    fun setAutoLogin(enabled: Boolean) {
        viewModelScope.launch {
            appSettings?.setAutoLogin(enabled)
        }
    }

    fun setNetworkBuffer(level: String) {
        viewModelScope.launch { appSettings?.setNetworkBuffer(level) }
    }

    fun setShowHomeBanner(enabled: Boolean) {
        viewModelScope.launch { appSettings?.setShowHomeBanner(enabled) }
    }

}
