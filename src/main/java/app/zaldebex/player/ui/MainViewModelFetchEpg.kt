/*
 * Loads the program guide for one stream inside the view model's coroutine scope. Cached rows for
 * the channel are shown first, then three network sources are fetched one after another. Their
 * results are merged, normalized to epoch-second timestamps, deduplicated and sorted, then shown
 * and written back to the cache. When resilientSources is true, each UI update and the error
 * report are dropped if currentStreamId or currentPlaylistId no longer match the requested stream
 * and playlist. UI callbacks always run on Dispatchers.Main.
 */
package app.zaldebex.player.ui

import androidx.lifecycle.viewModelScope
import app.zaldebex.player.data.local.EpgCacheEntity
import app.zaldebex.player.data.model.EpgProgram

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.text.toLongOrNull

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

fun MainViewModel.fetchEpg(epgChannelId: String?, pId: Int, resilientSources: Boolean, streamId: Int) {
    viewModelScope.launch {
        try {
            // Cached entries are shown first, before the network result arrives
            val cachedProgramsRaw = if (epgChannelId != null) playlistDao?.getEpgCache(epgChannelId, pId, 0L)?.firstOrNull() ?: emptyList() else emptyList()
            // Cached timestamps are turned back into strings, the same shape the network path
            // produces further down, so both paths hand EpgProgram values of one format to the UI.
            val cachedPrograms = cachedProgramsRaw.map { entity ->
                EpgProgram(
                    null,
                    entity.channelId,
                    entity.title,
                    null,
                    entity.startStr,
                    entity.stopStr,
                    entity.description,
                    entity.channelId,
                    entity.startTimestamp.toString(),
                    entity.stopTimestamp.toString()
                )
            }

            if (cachedPrograms.isNotEmpty()) {
                // Only show cached programs if the same stream and playlist are still selected
                if (!resilientSources || (currentStreamId == streamId && currentPlaylistId.value == pId)) {
                    withContext(Dispatchers.Main) {
                        applyCachedEpg(cachedPrograms)
                    }
                }
            }

            // Load all three EPG sources one after another and merge them
            val fullEpgPrograms = loadEpgSource(resilientSources) { fetchFullEpg(streamId) }
            val dataTableEpgPrograms = loadEpgSource(resilientSources) { fetchDataTableEpg(streamId) }
            val shortEpgPrograms = loadEpgSource(resilientSources) { fetchShortEpg(streamId) }
            
            // The order matters: distinctBy keeps the first program for each start timestamp, so
            // full EPG entries win over data-table entries, which win over short EPG entries.
            val allNetworkPrograms = fullEpgPrograms + dataTableEpgPrograms + shortEpgPrograms

            val rawSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            val datePatterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss")

            val cleanNetworkPrograms = allNetworkPrograms.mapNotNull { p ->
                var s = 0L
                var e = 0L

                val tStart = p.startTimestamp?.toLongOrNull()
                val tStop = p.stopTimestamp?.toLongOrNull()
                // Numeric timestamps count as seconds and are used only when both parse; for
                // example "1700000000" becomes s = 1700000000000 ms.
                if (tStart != null && tStop != null) {
                    s = tStart * 1000L
                    e = tStop * 1000L
                } else {
                    // Otherwise each date pattern is tried in turn, and the first one that yields
                    // a nonzero start is kept; a parse exception just moves on to the next
                    // pattern.
                    for (pattern in datePatterns) {
                        try {
                            val parser = SimpleDateFormat(pattern, Locale.US)
                            // Text times are read in catchupTimeZone in resilient mode and in UTC
                            // otherwise.
                            parser.timeZone = if (resilientSources) catchupTimeZone else TimeZone.getTimeZone("UTC")
                            val parsedStart = parser.parse(p.start!!)
                            s = parsedStart?.time ?: 0L
                            val parsedEnd = parser.parse(p.end!!)
                            e = parsedEnd?.time ?: 0L

                            if (s != 0L) {
                                break
                            }
                        } catch (_: Exception) {}
                    }
                }

                // Programs whose start stays 0 are dropped. Resilient mode keeps the source's
                // start and end text; otherwise they are reformatted as HH:mm in the device's
                // default zone. Timestamps go back to seconds.
                if (s != 0L) {
                    p.copy(
                        start = if (resilientSources) p.start else rawSdf.format(Date(s)),
                        end = if (resilientSources) p.end else rawSdf.format(Date(e)),
                        startTimestamp = (s / 1000L).toString(),
                        stopTimestamp = (e / 1000L).toString()
                    )
                } else null
            }
            .distinctBy { it.startTimestamp }
            .sortedBy { it.startTimestamp }

            // An empty network result replaces the display only when no cache was shown, so cached
            // programs are not wiped by a failed or empty fetch.
            if (cleanNetworkPrograms.isNotEmpty() || cachedPrograms.isEmpty()) {
                if (!resilientSources || (currentStreamId == streamId && currentPlaylistId.value == pId)) {
                    withContext(Dispatchers.Main) {
                        applyProcessedEpg(cleanNetworkPrograms)
                    }
                }
            }

            // Persist to the Room cache
            if (epgChannelId != null && cleanNetworkPrograms.isNotEmpty()) {
                val toInsert = cleanNetworkPrograms.map { p ->
                    EpgCacheEntity(
                        epgChannelId,
                        pId,
                        p.title ?: "",
                        p.description,
                        p.startTimestamp?.toLong() ?: 0L,
                        p.stopTimestamp?.toLong() ?: 0L,
                        p.start,
                        p.end
                    )
                }
                playlistDao?.insertEpgCache(toInsert)
            }
        } catch (e: Exception) {
            // In resilient mode, errors for a stream or playlist that is no longer selected are
            // discarded silently.
            if (resilientSources && (currentStreamId != streamId || currentPlaylistId.value != pId)) return@launch
            withContext(Dispatchers.Main) {
                reportEpgError(e)
            }
        }
    }
}
