/*
 * Renders a series detail screen in Jetpack Compose: a header with cover, rating, genre, a
 * favorite toggle and a resume button, then season tabs and a lazy list of episodes.
 * SeriesDetailScreen narrows the watch history to this series and playlist and takes its most
 * recently updated entry. That entry sets the default season, the resume button's target and which
 * episode row gets initial focus. EpisodeItem is a stateless row that draws only the flags and
 * progress it is given. Clicks go back to the caller through onEpisodeClick with the episode's
 * season filled in, and only a spinner shows while seriesInfo is null.
 */
package app.zaldebex.player.ui.series

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.Season
import app.zaldebex.player.data.model.SeriesInfo
import app.zaldebex.player.ui.requestFocusSafely

import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

import kotlinx.coroutines.delay

/**
 * Stateless apart from the selected season: data, history and favorite state come from the caller,
 * and every user action is reported through the two callbacks.
 */
@Composable
fun SeriesDetailScreen(
    seriesInfo: SeriesInfo?,
    seriesId: Int?,
    playlistId: Int?,
    watchHistory: List<WatchHistoryItem>,
    isFavorite: Boolean,
    onFavoriteClick: () -> Unit,
    onEpisodeClick: (Episode) -> Unit
) {
    // Attached to exactly one episode row, chosen further down, and requested by the
    // LaunchedEffect once details exist.
    val firstFocusRequester = remember { FocusRequester() }

    // Entries with a null playlistId match any playlist; with playlistId 3, entries for playlist 3
    // or null are kept and one for playlist 5 is dropped. A null seriesId keeps nothing, so no row
    // is marked watched.
    val relevantHistory = remember(watchHistory, seriesId, playlistId) {
        watchHistory.filter { item ->
            seriesId != null && item.seriesId == seriesId && (item.playlistId == null || item.playlistId == playlistId)
        }
    }
    // Null when no entry matches, which hides the resume button and makes the season fall back to
    // the first listed one.
    val lastWatched = remember(relevantHistory) { relevantHistory.maxByOrNull { it.updatedAt } }

    // Move focus into the episode list once the details are loaded
    LaunchedEffect(seriesInfo) {
        // The effect restarts when seriesInfo changes, cancelling a pending delay; the wait lets
        // the list compose its rows before focus is requested, and any failure is ignored.
        if (seriesInfo != null) {
            delay(500)
            try { firstFocusRequester.requestFocusSafely() } catch (_: Exception) {}
        }
    }

    // Returns before the season state is remembered, so the selection is created only once details
    // have arrived.
    if (seriesInfo == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }

    val seasons = seriesInfo.seasons ?: emptyList()
    // Keyed on seriesInfo and lastWatched, so a manually chosen season resets to the last watched one
    // whenever either changes; with no history and no seasons it falls back to season 1.
    var selectedSeasonNum by remember(seriesInfo, lastWatched) {
        mutableStateOf(lastWatched?.seasonNumber ?: seasons.firstOrNull()?.seasonNumber ?: 1)
    }

    // Episodes are keyed by the season number as a string, so season 2 reads key "2"; a missing
    // key yields an empty list.
    val currentSeasonEpisodes = seriesInfo.episodes?.get(selectedSeasonNum.toString()) ?: emptyList()

    // Looks up the last watched episode itself in its own season, not the selected tab, so the
    // button works whichever tab is shown; if that episode is no longer listed the result is null
    // and the button is hidden.
    val nextEpisodeToWatch = remember(seriesInfo, lastWatched) {
        if (lastWatched == null) null
        else seriesInfo.episodes?.get(lastWatched.seasonNumber.toString())?.find { it.episodeNum == lastWatched.episodeNumber }
    }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Header
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
            GlideImage(
                imageModel = { seriesInfo.info?.cover },
                modifier = Modifier.size(120.dp, 180.dp).clip(RoundedCornerShape(8.dp)),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop)
            )
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(seriesInfo.info?.name ?: "Unknown", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = Color.White)
                Spacer(modifier = Modifier.height(4.dp))
                Text("⭐ ${seriesInfo.info?.rating ?: "N/A"}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                Text(seriesInfo.info?.genre ?: "", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                Spacer(modifier = Modifier.height(8.dp))

                OutlinedButton(onClick = onFavoriteClick) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = null
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(if (isFavorite) "RETIRER DES FAVORIS" else "AJOUTER AUX FAVORIS")
                }

                if (nextEpisodeToWatch != null && lastWatched != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // Fills a missing season on the episode from the history entry, so the
                    // callback always receives a season number.
                    Button(
                        onClick = { onEpisodeClick(nextEpisodeToWatch.copy(season = nextEpisodeToWatch.season ?: lastWatched.seasonNumber)) }
                    ) {
                        Icon(Icons.Filled.Replay, null)
                        Spacer(Modifier.width(7.dp))
                        // A position above zero reads as resumable, for example season 2 episode 5
                        // at 120000 ms gives "REPRENDRE S2 · E5"; a zero position shows the
                        // "DERNIER VU" label instead.
                        val label = if (lastWatched.positionMs > 0) "REPRENDRE S${lastWatched.seasonNumber} · E${lastWatched.episodeNumber}" else "DERNIER VU S${lastWatched.seasonNumber} · E${lastWatched.episodeNumber}"
                        Text(label)
                    }
                }
            }
        }

        // Season Tabs
        if (seasons.isNotEmpty()) {
            // The selected season can be absent from the list, for example a history season no
            // longer offered or the fallback 1; indexOfFirst then returns -1 and the indicator is
            // placed on the first tab.
            val selectedIndex = seasons.indexOfFirst { it.seasonNumber == selectedSeasonNum }
            val safeSelectedIndex = if (selectedIndex >= 0) selectedIndex else 0

            ScrollableTabRow(
                selectedTabIndex = safeSelectedIndex,
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.primary,
                edgePadding = 16.dp
            ) {
                seasons.forEach { season ->
                    val isSelected = season.seasonNumber == selectedSeasonNum
                    Tab(
                        selected = isSelected,
                        onClick = { selectedSeasonNum = season.seasonNumber ?: 1 },
                        text = { Text("Saison ${season.seasonNumber}") }
                    )
                }
            }
        }

        // Episodes List
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // With no seasons a notice row is shown, but episodes stored under the selected key
            // are still listed below it.
            if (seasons.isEmpty()) {
                item {
                    Text("Gestion des saisons en cours de développement avec l'API Natif.", color = Color.Gray)
                }
            }
            items(currentSeasonEpisodes) { episode ->
                val index = currentSeasonEpisodes.indexOf(episode)
                // Matches by the selected season and the episode number among this series' history
                // only.
                val episodeHistory = relevantHistory.find { item ->
                    item.seasonNumber == selectedSeasonNum && item.episodeNumber == episode.episodeNum
                }
                // Zero duration yields 0 rather than dividing by zero; 30 of 45 minutes gives
                // about 0.67.
                val progress = if (episodeHistory != null && episodeHistory.durationMs > 0) {
                    episodeHistory.positionMs.toFloat() / episodeHistory.durationMs.toFloat()
                } else 0f
                // Focus lands on the episode to resume, or on the first one
                val resumeIndex = currentSeasonEpisodes.indexOfFirst {
                    lastWatched?.seasonNumber == selectedSeasonNum && it.episodeNum == lastWatched?.episodeNumber
                }

                // With progress 0.5 a bar shows and the row is not watched; 0.92 is watched and
                // still shows a bar; 0.97 is watched with no bar.
                EpisodeItem(
                    episode = episode,
                    // A finished episode is saved at position 0.
                    isWatched = progress > 0.9f || episodeHistory?.positionMs == 0L,
                    progress = if (progress > 0.05f && progress < 0.95f) progress else null,
                    isContinueWatching = lastWatched?.seasonNumber == selectedSeasonNum && lastWatched?.episodeNumber == episode.episodeNum,
                    onClick = {
                        onEpisodeClick(episode.copy(season = episode.season ?: selectedSeasonNum))
                    },
                    modifier = if (index == if (resumeIndex >= 0) resumeIndex else 0) {
                        Modifier.focusRequester(firstFocusRequester)
                    } else Modifier
                )
            }
        }
    }
}

/**
 * Draws one episode row from precomputed flags; it holds no state and reports clicks through
 * onClick.
 */
@Composable
fun EpisodeItem(
    episode: Episode,
    isWatched: Boolean = false,
    progress: Float? = null,
    isContinueWatching: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier comes first in the chain, so a focus requester passed in binds to the
    // whole clickable card.
    Card(modifier = modifier.fillMaxWidth().clickable { onClick() }, shape = RoundedCornerShape(12.dp)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            GlideImage(
                imageModel = { episode.info?.movieImage },
                modifier = Modifier.size(120.dp, 70.dp).clip(RoundedCornerShape(8.dp)),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop)
            )
            Spacer(modifier = Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("E${episode.episodeNum}: ${episode.title}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(episode.info?.duration ?: "", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                // A null progress, as chosen by the caller outside the 0.05 to 0.95 range, leaves
                // out the progress bar entirely.
                if (progress != null) {
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                }
                // The resume label is suppressed for finished episodes, so a watched row never
                // reads as both finished and pending.
                if (isContinueWatching && !isWatched) Text("À REPRENDRE", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
            // Watched rows end with a check and "VU"; otherwise the continue-watching row shows a
            // replay icon and every other row a play icon.
            if (isWatched) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, null, tint = Color(0xFF42D6A4))
                    Spacer(Modifier.width(5.dp))
                    Text("VU", color = Color(0xFF42D6A4), style = MaterialTheme.typography.labelMedium)
                }
            } else {
                Icon(if (isContinueWatching) Icons.Filled.Replay else Icons.Filled.PlayArrow, null, tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
