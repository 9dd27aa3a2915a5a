package app.zaldebex.player.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.CategoryEntity
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.local.PlaylistDao
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.repository.XtreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(
    private var repository: XtreamRepository,
    private val playlistDao: PlaylistDao?,
    private val appSettings: AppSettings?,
    private val appContext: Context
) : ViewModel() {
    private val currentPlaylistId: StateFlow<Int?>

    fun selectCatchupStream(stream: LiveStream) {
        // Choosing the same channel again keeps its program, day and EPG; only a different channel
        // resets them.
        if (selectedCatchupStream?.streamId != stream.streamId) {
            selectedCatchupProgramStart = null
            selectedCatchupDay = 7
            epgPrograms = emptyList()
        }
        selectedCatchupStream = stream
        selectedChannelIcon = stream.streamIcon
        selectedChannelName = stream.name

        fetchEpg(stream.streamId, stream.epgChannelId, resilientSources = true)
    }

    /**
     * Selects a finished program and the day whose EPG supplied it.
     */
    fun selectCatchupProgram(program: EpgProgram, day: Int) {
        selectedCatchupProgramStart = program.startTimestamp
        selectedCatchupDay = day
    }

    /** Returns to the guide, clearing the selected channel, program, day and EPG. */
    fun openCatchupGuide() {
        selectedCatchupStream = null
        selectedCatchupProgramStart = null
        selectedCatchupDay = 7
        selectedChannelIcon = null
        selectedChannelName = null
        epgPrograms = emptyList()
    }

    private suspend fun savePlaylist(name: String, h: String, u: String, p: String, expirationMillis: Long? = null, activate: Boolean = true, managedPlaylistId: String? = null): Int {
        return withContext(Dispatchers.IO) {
            PlaylistPersistenceImpl.saveOrUpdatePlaylist(this@MainViewModel, managedPlaylistId, h, u, p, name, expirationMillis, activate)
        }
    }

    /** Converts an expiry given in seconds to milliseconds; blank, invalid or non-positive values give null. */
    private fun String?.toXtreamExpiryMillis(): Long? {
        val seconds = this?.trim()?.toLongOrNull()?.takeIf { it > 0 } ?: return null
        // For example, "90" gives 90000.
        return seconds * 1_000L
    }

    fun deletePlaylist(playlist: Playlist) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                PlaylistPersistenceImpl.deletePlaylistRecords(this@MainViewModel, playlist)
            }
            // The session is cleared only when the deleted playlist is the active one.
            if (currentPlaylistId.value == playlist.id) {
                appSettings?.clearLastPlaylistId()
                clearActiveSession()
            }
        }
    }

    fun updateDns(provider: String) {
        viewModelScope.launch {
            appSettings?.setDnsProvider(provider)
            // With no host yet, only the setting is stored and the repository is left unchanged.
            if (host.isNotEmpty()) {
                repository = XtreamRepository(host, provider, appContext)
            }
        }
    }

    private val categoryOrderMutex = Mutex()

    fun moveCategory(categoryId: String, type: String, direction: Int) {
        val playlistId = currentPlaylistId.value ?: return
        
        viewModelScope.launch(Dispatchers.IO) {
            // The lock makes moves run one at a time, so each move reads the order left by the
            // previous one instead of racing it.
            categoryOrderMutex.withLock {
                // The playlist may have changed while this move waited for the lock, so a stale
                // move is dropped rather than written into another playlist.
                if (currentPlaylistId.value != playlistId) return@withLock

                val currentList = when (type) {
                    "live" -> categories
                    "vod" -> vodCategories
                    "series" -> seriesCategories
                    else -> return@withLock
                }
                val index = currentList.indexOfFirst { it.categoryId == categoryId }
                if (index == -1) return@withLock
                
                // For example, index 2 with direction -1 gives target 1. A move past either end
                // does nothing.
                val targetIndex = index + direction
                if (targetIndex < 0 || targetIndex >= currentList.size) return@withLock
                
                // Process list and update orders
                val newList = currentList.toMutableList()
                val item = newList.removeAt(index)
                newList.add(targetIndex, item)
                
                // Every category in the list is rewritten with sortOrder 0..n-1, not just the two
                // that swapped places, so the stored order stays gapless.
                val entities = newList.mapIndexed { i, cat ->
                    CategoryEntity(
                        categoryId = cat.categoryId,
                        playlistId = playlistId,
                        type = type,
                        categoryName = cat.categoryName,
                        parentId = cat.parentId,
                        sortOrder = i
                    )
                }
                playlistDao?.insertCategories(entities)
                
                // The in-memory order is applied only after the database write, on the main
                // thread.
                withContext(Dispatchers.Main) {
                    PlaylistPersistenceImpl.applyCategoryOrder(this@MainViewModel, playlistId, type, newList)
                }
            }
        }
    }

    fun setLiveStreamFormat(format: String) {
        viewModelScope.launch {
            appSettings?.setLiveStreamFormat(format)
        }
    }

    fun setPlayerEngine(engine: String) {
        viewModelScope.launch {
            appSettings?.setPlayerEngine(engine)
        }
    }

}
