/*
 * After a favourite is toggled, updates state only for the current playlist: it drops the cached
 * favourites entry "-1" and, while that category is selected, rebuilds the stream list from the
 * new favourites, renumbers them and trims the EPG map to them.
 */
package app.zaldebex.player.ui

import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.model.LiveStream

internal suspend fun toggleFavoriteUpdate(model: MainViewModel, pId: Int, all: List<FavoriteChannel>, stream: LiveStream) {
    if (model.currentPlaylistId.value == pId) {
        model.liveStreamsCache.remove("-1")
        if (model.selectedLiveCategoryId == "-1") {
            val favoriteIds = all.mapTo(HashSet()) { it.streamId }
            val streamsById = model.streams.associateBy { it.streamId }
            // Most used channels first, ties broken by name
            val sortedFavorites = all.sortedWith(
                compareByDescending<FavoriteChannel> {
                    // Usage counts are keyed "playlistId:streamId", and a channel with no entry
                    // counts as 0.
                    model.channelUsage.value["$pId:${it.streamId}"] ?: 0
                }.thenBy { it.name.lowercase() }
            )
            val streamNumbers = favoriteChannelNumbers(sortedFavorites.map { it.streamId })
            // Each favourite takes the loaded stream, else the favourites cache, else the toggled
            // stream, else a placeholder built from its stored fields, and then gets its computed
            // number.
            model.streams = sortedFavorites.map { fav ->
                (streamsById[fav.streamId]
                    ?: model.favoriteLiveCache[fav.streamId]
                    ?: stream.takeIf { it.streamId == fav.streamId }
                    ?: LiveStream(
                        0,
                        model.unavailableAwareName(fav),
                        "live",
                        fav.streamId,
                        fav.icon,
                        null,
                        null,
                        fav.categoryId,
                        null,
                        0,
                        null,
                        0
                    )).copy(num = streamNumbers.getValue(fav.streamId))
            }
            model.currentEpgMap = model.currentEpgMap.filterKeys { it in favoriteIds }
        }
    }
}
