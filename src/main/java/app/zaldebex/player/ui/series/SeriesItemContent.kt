/*
 * Renders one row of a Compose lazy list of episodes. The invoke body follows Compose's
 * changed-flag protocol so unchanged rows can be skipped. It then finds the history entry for the
 * row's episode in the selected season and derives the watched, progress and playing flags and the
 * focus modifier from it. Last, it remembers an EpisodeClickAction and passes everything to
 * EpisodeItem. Each started replaceable group must be ended before the method returns.
 */
package app.zaldebex.player.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Episode

/**
 * Content of one episode row: derives watched state, progress and "currently playing" from the
 * series history, and attaches the resume focus requester to the row that should get focus first.
 */
class SeriesItemContent(
    private val items : List<Episode>,
    private val seriesHistory: List<WatchHistoryItem>,
    private val lastWatched : WatchHistoryItem?,
    private val resumeEpisodeFocusRequester: FocusRequester,
    private val episodes: List<Episode>,
    private val onEpisodeClick: (Episode) -> Unit,
    private val selectedSeasonDelegate: MutableState<Int>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // If the caller left scope's bits at 0 (unknown), ask the composer and record 4 for
        // changed or 2 for unchanged.
        var changed1 = if ((changed and 0xe) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // Same check for index in the next bit slot: 32 if it changed, 16 if not.
        if ((changed and 0x70) == 0) {
            changed1 =
                changed1 or if (composer.changed(index)) 32 else 16
        }
        // The whole row is skipped only when the flags show no argument changed and the composer
        // allows skipping.
        if ((changed1 and 0x2db) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                changed1,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
            )
        }
        val episode = items.get(index)
        composer.startReplaceableGroup(1351138070)
        sourceInformation(
            composer,
            "C*185@8502L75,173@7619L980:SeriesDetailScreen.kt#oblc9d"
        )
        // Matches on season and episode number only. Entries with a null season never match, and
        // only the first match counts.
        val seriesHistoryForEpisode = seriesHistory.firstOrNull { watchHistoryItem ->
            val seasonNumber = watchHistoryItem.seasonNumber
            seasonNumber != null && seasonNumber == selectedSeasonDelegate.value &&
                    watchHistoryItem.episodeNumber == episode.episodeNum
        }
        // A matching entry at position 0 counts as watched. With no entry this is false, because
        // null never equals 0L.
        val isWatched = seriesHistoryForEpisode?.positionMs == 0L
        // Fraction watched. For example, 30000 of 120000 ms gives 0.25. Duration is floored at 1
        // ms to avoid dividing by zero, so 5000 ms against a 0 duration gives 5000, clamped to 1.
        val progress = seriesHistoryForEpisode?.let { watchHistoryItem ->
            if (watchHistoryItem.positionMs > 0) {
                (watchHistoryItem.positionMs.toFloat() / watchHistoryItem.durationMs.coerceAtLeast(1L).toFloat()).coerceIn(
                    0f, 1f
                )
            } else {
                null
            }
        }
        // Playing means this row's entry has the same URL as the last watched item.
        val isCurrentlyPlaying = seriesHistoryForEpisode != null &&
                seriesHistoryForEpisode.url == lastWatched?.url
        // The resume requester goes to the row whose episode number and selected season match the
        // last watched item.
        val mod = if (episode.episodeNum == lastWatched?.episodeNumber && lastWatched != null &&
            selectedSeasonDelegate.value == (lastWatched.seasonNumber)
        ) {
            Modifier.focusRequester(resumeEpisodeFocusRequester)
        } else {
            null
        }
        // With no last watched item, the first episode in episodes gets the requester. If a last
        // watched item exists but matches no row, no row gets it.
        val mod1 = mod ?: (if (lastWatched == null && episodes.indexOf(episode) == 0) {
            Modifier.focusRequester(resumeEpisodeFocusRequester)
        } else {
            Modifier
        })
        composer.startReplaceableGroup(-1746271574)
        sourceInformation(
            composer,
            "CC(remember):SeriesDetailScreen.kt#9igjgp"
        )
        // The click action is rebuilt only when the callback, episode or season state changes, so
        // EpisodeItem otherwise receives the same lambda.
        val invalid = composer.changed(onEpisodeClick) or composer.changed(episode) or
                composer.changed(selectedSeasonDelegate)
        var it = composer.rememberedValue()
        // Empty marks that nothing has been remembered in this slot yet.
        if (invalid || it == Composer.Companion.Empty) {
            val value = EpisodeClickAction(
                onEpisodeClick, episode, selectedSeasonDelegate
            )
            composer.updateRememberedValue(value)
            it = value
        }
        composer.endReplaceableGroup()
        app.zaldebex.player.ui.series.EpisodeItem(
            episode = episode,
            isWatched = isWatched,
            progress = progress,
            isContinueWatching = isCurrentlyPlaying,
            modifier = mod1,
            onClick = it as () -> Unit,
        )
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
