package app.zaldebex.player.ui

import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.repository.XtreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class MainViewModel : ViewModel() {
    var repository: XtreamRepository? = null

    var topChannels: List<LiveStream>
        internal set(value) {
            topChannelsState.value = value
        }
        get() = topChannelsState.value

    lateinit var currentPlaylistId: StateFlow<Int?>

    private lateinit var topChannelsState: MutableState<List<LiveStream>>

    private var topChannelsJob: Job? = null

    private var liveStreamsLoadJob: Job? = null

    fun loadTopChannels(
        usage: Map<String, Int>,
        allowedCategoryIds: Set<String>,
        limit: Int = 6
    ) {
        // Without a repository or playlist, the current top channels stay unchanged.
        val repo = repository ?: return
        val playlistId = currentPlaylistId.value
        if (playlistId == null) {
            return
        }
        // Cancels the earlier ranking so it cannot overwrite a newer one.
        topChannelsJob?.cancel()
        topChannelsJob = viewModelScope.launch(Dispatchers.IO) {
            // Most used channels first
            val rankedIds = usage.entries
                .sortedByDescending { it.value }
                .map { it.key }
            val top = repo.getLiveStreamsByIds(playlistId, rankedIds)
                .filter { it.categoryId in allowedCategoryIds }
                .take(limit)
            withContext(Dispatchers.Main) { topChannels = top }
        }
    }

    fun fetchCategories() { viewModelScope.launch(Dispatchers.IO) { try { val cats = repository?.getCategories(username, password) ?: emptyList(); withContext(Dispatchers.Main) { categories = cats } } catch (e: Exception) { withContext(Dispatchers.Main) { errorMessage = e.message } } } }

    fun fetchStreams(categoryId: String) {
        // These values are captured at call time. The playlist id is compared after loading to
        // drop stale results.
        val playlistId = currentPlaylistId.value
        val repo = repository
        val user = username
        val pass = password
        selectedLiveCategoryId = categoryId
        isLoading = true
        streams = emptyList()
        currentEpgMap = emptyMap()
        liveStreamsLoadJob?.cancel()
        liveStreamsLoadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = repo?.getLiveStreams(user, pass, categoryId) ?: emptyList()
                withContext(Dispatchers.Main) {
                    // Drop the result if the playlist was switched meanwhile
                    if (currentPlaylistId.value == playlistId) {
                        streams = result
                    }
                    // Loading is cleared even when the result is discarded.
                    isLoading = false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { isLoading = false }
            }
        }
    }

    /**
     * A null input yields an empty string, but blank input is returned as-is, untrimmed.
     */
    fun decodeEpgText(text: String?): String {
        if (text == null) return ""
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return text

        // Heuristic: if it looks like Base64 and decodes to text containing letters and no control characters, treat as Base64
        val base64Regex = Regex("^[A-Za-z0-9+/_-]+={0,2}$")
        if (base64Regex.matches(trimmed)) {
            try {
                // Add padding if necessary
                var padded = trimmed
                // Restores stripped padding. For example, length 10 gives rem 2, so two '=' are
                // added to reach 12.
                val rem = padded.length % 4
                if (rem != 0) {
                    padded = padded.padEnd(padded.length + (4 - rem), '=')
                }

                // A '-' or '_' selects the URL-safe alphabet. Input mixing '+' with '-' then fails
                // to decode, and the original text is returned.
                val usesUrlSafe = padded.contains('-') || padded.contains('_')
                val flags = if (usesUrlSafe) Base64.URL_SAFE else Base64.DEFAULT
                val decodedBytes = Base64.decode(padded, flags)

                val decoded = String(decodedBytes, Charsets.UTF_8)
                // Only accept decoded if the decoded text contains letters and no control characters (indicative of EPG text)
                val containsLetters = decoded.any { it.isLetter() }
                // Any code below 32 other than newline, carriage return or tab counts as binary
                // and rejects the decoding.
                val looksBinary = decoded.any { it.toInt() < 32 && it != '\n' && it != '\r' && it != '\t' }
                if (containsLetters && !looksBinary) return decoded
            } catch (e: Exception) {
                // ignore
            }
        }

        // When the text is not Base64 or decoding fails, the original untrimmed text is returned.
        return text
    }
}
