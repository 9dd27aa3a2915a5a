package app.zaldebex.player.ui

/**
 * Pure decision for automatic playlist activation after a remote sync.
 * Ids starting with "restream-" are never considered.
 *
 * - A playlist that arrives in [newIds] for the first time is always the target, so it replaces
 *   a previously selected source.
 * - Otherwise the cloud playlist is adopted only when nothing is selected yet (and the user has
 *   not already made a choice) so a manual local pick is never silently overridden.
 */
internal fun managedPlaylistToAutoActivate(
    remoteIds: List<String>,
    newIds: Set<String>,
    hasActivePlaylist: Boolean,
    choiceMade: Boolean,
): String? {
    // Example: ["restream-a", "b", "c"] with newIds {"c"} gives "c"; with no new ids and no
    // selection or choice it gives "b".
    val cloud = remoteIds.filter { !it.startsWith("restream-") }
    val newCloudId = cloud.firstOrNull { it in newIds }
    return if (newCloudId != null) newCloudId
    else if (!hasActivePlaylist && !choiceMade) cloud.firstOrNull() else null
}
