/*
 * Loads the live streams of one category for MainViewModel and publishes them into its UI state. A
 * hit in the in-memory category cache is shown at once. Otherwise "-1" builds favourites from the
 * DAO, ordered by usage and resolved through a cache plus an optional source scan; "-2" keeps the
 * newest streams from a full scan; any other id asks the repository for that category. The list is
 * published, run past EPG lookup on IO and published again. Every UI write is dropped when the
 * active playlist no longer matches the snapshot taken at request time.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.repository.XtreamRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The AtRequest values are snapshots taken when the fetch was requested, so later checks can tell
 * whether the playlist or source changed while this coroutine ran.
 */
class FetchStreamsCoroutine(
        private val categoryId: String,
        private val vm: MainViewModel,
        private val playlistAtRequest: Int?,
        private val sourceAtRequest: XtreamRepository?,
        private val userAtRequest: String,
        private val passwordAtRequest: String,
) {
    suspend fun run() {
        try {
            // Check memory cache first — skip network entirely
            if (categoryId != "-1") {
                // The cache is keyed by category id, and favourites are never stored in it, so
                // "-1" always rebuilds.
                val cached = vm.liveStreamsCache[categoryId]
                if (cached != null) {
                    withContext(Dispatchers.Main) {
                        vm._uiState.update { state ->
                            if (state.activePlaylistId != playlistAtRequest) return@withContext
                            state.copy(
                                currentStreams = cached,
                                error = null,
                                memoryWarning = false,
                            )
                        }
                        EpgMapUpdate(vm, playlistAtRequest, categoryId, cached.map { it.streamId to it.currentProgram })()
                    }
                    // A cache hit skips fetching and EPG enrichment, but the finally block still
                    // runs finishLiveFetch.
                    return
                }
            }

            // "-1" is the favourites category, "-2" the newest additions
            val fetched =
                    if (categoryId == "-1") {
                        val favorites =
                                playlistAtRequest?.let { vm.playlistDao?.getFavorites(it)?.first() }
                        val visible =
                                (favorites ?: emptyList()).filter { channel ->
                                    !vm.restricts(vm.parentalLiveCategoryIds, channel.categoryId)
                                }
                        val usage = vm.appSettings?.channelUsage?.first() ?: emptyMap()
                        val ordered =
                                visible.sortedWith(
                                        compareByDescending<FavoriteChannel> {
                                            // Usage counts are keyed "playlist:streamId", so a
                                            // channel used 5 times sorts before one used 2 times,
                                            // and unused channels count as 0 and then order by
                                            // name.
                                            usage["$playlistAtRequest:${it.streamId}"] ?: 0
                                        }
                                                .thenBy { it.name }
                                )
                        // A hash set keeps the membership test in the scan callback cheap, since
                        // that callback sees every stream of the source.
                        val wantedIds = ordered.map { it.streamId }.toHashSet()
                        val found = vm.favoriteLiveCache.toMutableMap()
                        // Only rescan the source when a favourite is neither cached nor known missing
                        if (!(found.keys + vm.unavailableFavoriteIds).containsAll(wantedIds)) {
                            try {
                                if (sourceAtRequest != null) {
                                    sourceAtRequest.scanLiveStreams(userAtRequest, passwordAtRequest) { stream ->
                                        if (wantedIds.contains(stream.streamId)) {
                                            found[stream.streamId] = stream
                                        }
                                    }
                                    vm.unavailableFavoriteIds.clear()
                                    // The missing set is rebuilt from this scan alone: every
                                    // wanted id the scan did not deliver.
                                    vm.unavailableFavoriteIds.addAll(wantedIds - found.keys)
                                }
                            } catch (cancelled: CancellationException) {
                                // Cancellation is rethrown so the catch-all below cannot swallow
                                // it.
                                throw cancelled
                            } catch (e: Exception) {
                                // A failed scan leaves unresolved favourites as placeholders
                            }
                        }
                        if (vm.currentPlaylistId.value == playlistAtRequest &&
                                        vm.repository === sourceAtRequest
                        ) {
                            // Results are cached only while the same playlist and the same
                            // repository instance are still current, so streams from a replaced
                            // source never enter the shared cache.
                            vm.favoriteLiveCache.putAll(found)
                        }
                        // getValue throws if an id has no number, which would reach the general
                        // error handler below.
                        val numbers = favoriteChannelNumbers(ordered.map { it.streamId })
                        ordered.map { channel ->
                            val stream =
                                    found[channel.streamId]
                                            ?: LiveStream(
                                                    0,
                                                    vm.unavailableAwareName(channel),
                                                    "live",
                                                    channel.streamId,
                                                    channel.icon,
                                                    null,
                                                    null,
                                                    channel.categoryId,
                                                    null,
                                                    0,
                                                    null,
                                                    0,
                                            )
                            // Favourites unresolved in the source become placeholder streams built
                            // from the stored channel data, and each entry takes its favourite
                            // number in place of the source number.
                            stream.copy(num = numbers.getValue(channel.streamId))
                        }
                    } else if (categoryId == "-2") {
                        val newest =
                                MainViewModel.Newest<LiveStream>(20) { it.added?.toLongOrNull() ?: 0L }
                        vm.repository?.scanLiveStreams(vm.username, vm.password) { s ->
                            newest.offer(s)
                        }
                        newest.toList()
                    } else {
                        // A null repository yields an empty list and not an error.
                        vm.repository?.getStreams(vm.username, vm.password, categoryId)
                                ?: emptyList()
                    }

            // Populate full cache for category normal scrolls, but never add Favorites
            if (categoryId != "-1") {
                // The newest list "-2" is cached here as well, so reopening it later skips the
                // full scan.
                vm.liveStreamsCache[categoryId] = fetched
            }

            // --- PHASE 2: Update UI & Start Background EPG Scan ---
            withContext(Dispatchers.Main) {
                vm._uiState.update { state ->
                    if (state.activePlaylistId != playlistAtRequest) return@withContext
                    state.copy(
                            currentStreams = fetched,
                            error = null,
                            memoryWarning = false,
                    )
                }
            }

            // Background EPG lookup for the published streams
            val enrichedStreams =
                    coroutineScope {
                        // Only the streams that getStreamsNeedingEpg selects are sent for lookup,
                        // and an empty selection skips the IO switch.
                        val needed = vm.getStreamsNeedingEpg(fetched)
                        if (needed.isNotEmpty()) {
                            withContext(Dispatchers.IO) {
                                vm.repository?.enrichWithEpg(
                                        vm.username,
                                        vm.password,
                                        needed,
                                )
                            }
                        }
                        // The block's result is always the fetched list itself, whatever
                        // enrichWithEpg does.
                        fetched
                    }

            withContext(Dispatchers.Main) {
                vm._uiState.update { state ->
                    if (state.activePlaylistId != playlistAtRequest) return@withContext
                    state.copy(currentStreams = enrichedStreams)
                }
                // The EPG map is fed streamId-to-currentProgram pairs taken from the republished
                // list.
                EpgMapUpdate(vm, playlistAtRequest, categoryId, enrichedStreams.map { it.streamId to it.currentProgram })()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (oom: OutOfMemoryError) {
            // Catalogue memory is released first, so the heap has room before the UI state is
            // rebuilt.
            vm.releaseCatalogueMemory()
            // Stream list too large for current heap — show a clean error
            withContext(Dispatchers.Main) {
                vm._uiState.update { state ->
                    state.copy(
                            isLoading = false,
                            isLoadingStreams = false,
                            currentStreams = emptyList(),
                            memoryWarning = false,
                            error = "${state.strings.errLoadFailed}: Out of memory",
                    )
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // Any other failure clears the list and shows the load-failed text followed by the
                // exception message, which appears as "null" when the exception has none.
                vm._uiState.update { state ->
                    state.copy(
                            isLoading = false,
                            isLoadingStreams = false,
                            currentStreams = emptyList(),
                            memoryWarning = false,
                            error = "${state.strings.errLoadFailed}: ${e.message}",
                    )
                }
            }
        } finally {
            // Runs on success and failure. A cancelled fetch throws at withContext and leaves
            // loading to its canceller: fetchStreams starts the next fetch, clearActiveSession
            // clears it.
            withContext(Dispatchers.Main) { finishLiveFetch(vm, categoryId) }
        }
    }
}
