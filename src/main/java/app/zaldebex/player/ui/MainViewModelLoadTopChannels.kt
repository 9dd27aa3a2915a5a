package app.zaldebex.player.ui

import app.zaldebex.player.data.repository.XtreamRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Best-effort: loads the most-used live channels of a playlist, padded with fillers. */
internal suspend fun MainViewModel.loadMostUsedChannels(
    playlistId: Int,
    usage: Map<String, Int>,
    limit: Int,
    model: MainViewModel,
    source: XtreamRepository,
    allowedCategoryIds: Set<String>
) {
    try {
        // Usage keys have the form "playlistId:streamId"; keys of other playlists, non-positive
        // counts and non-numeric ids are dropped, so "3:120" with count 5 yields 120 for playlist
        // 3.
        val prefix = "$playlistId:"
        val top = usage.entries
            .filter { it.key.startsWith(prefix) && it.value > 0 }
            .sortedByDescending { it.value }
            .mapNotNull { it.key.removePrefix(prefix).toIntOrNull() }
        // Only scan when the cache is missing wanted channels, or when fillers are
        // needed and none were harvested yet; the scan fills the cache with the top
        // channels and image-bearing fillers from the allowed categories.
        val wanted = top.take(limit * 3).toHashSet()
        // Only up to three times the limit of top ids must be cached, so a long usage tail does
        // not force a full scan; with limit 10, 30 ids are checked.
        val cacheComplete = model.favoriteLiveCache.keys.containsAll(wanted)
        if (!cacheComplete || (top.size < limit && model.topChannelFillers.isEmpty())) {
            val filler = mutableListOf<Int>()
            source.scanLiveStreams(model.username, model.password) { stream ->
                when {
                    stream.streamId in wanted -> model.favoriteLiveCache[stream.streamId] = stream
                    filler.size < limit &&
                        !stream.streamIcon.isNullOrBlank() &&
                        stream.categoryId in allowedCategoryIds -> {
                        model.favoriteLiveCache[stream.streamId] = stream
                        filler.add(stream.streamId)
                    }
                }
            }
            model.topChannelFillers = filler
        }
        // Resolve this snapshot's ids and pad with the fillers (ordered set: a
        // fresh pick is no dupe), then take `limit`; the result is applied on Main.
        val ids = LinkedHashSet<Int>()
        for (id in top) {
            val stream = model.favoriteLiveCache[id] ?: continue
            // A cached top channel is kept only while its category is still allowed; a null
            // category is never shown.
            if (stream.categoryId != null && stream.categoryId in allowedCategoryIds) {
                ids.add(id)
            }
        }
        // Fillers already present as top ids are skipped by the set, keeping the top order first.
        ids.addAll(model.topChannelFillers)
        val streams = ids.mapNotNull { model.favoriteLiveCache[it] }.take(limit)
        withContext(Dispatchers.Main) {
            model.setTopChannels(streams)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // ignored: the top channels stay as they were
    } catch (e: OutOfMemoryError) {
        // On memory exhaustion the catalogue is released and the top channels stay unchanged.
        model.releaseCatalogueMemory()
    }
}
