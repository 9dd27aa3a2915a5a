/*
 * Shows the details of one film once its MovieInfo has loaded, and a centred spinner until then.
 * When the data arrives, an effect moves focus to the play button so a remote can start playback
 * at once. Poster, cleaned title, quality and rating badges, and plot all read from
 * movieInfo.movieData and movieInfo.info. Play and favourite clicks only call back to the caller,
 * which also owns isFavorite.
 */
package app.zaldebex.player.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zaldebex.player.data.model.MovieInfo
import app.zaldebex.player.ui.requestFocusSafely
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/** Film details: poster, title, badges and plot, with play and favourite actions. */
@Composable
fun VodDetailScreen(
    movieInfo: MovieInfo?,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onPlay: () -> Unit,
) {
    val playFocusRequester = remember { FocusRequester() }
    // The key is the loaded flag, not the object. Going from null to loaded runs the effect once,
    // but a new non-null MovieInfo does not take focus back. The effect sits above the early
    // return, so it stays in place while the spinner shows.
    LaunchedEffect(movieInfo != null) {
        if (movieInfo != null) {
            // Waits one frame so the button carrying playFocusRequester has been composed before
            // focus is requested. While loading, that button does not exist yet.
            withFrameNanos { }
            playFocusRequester.requestFocusSafely()
        }
    }
    // movie can be null even when movieInfo is not. The screen then still renders, with the "Film"
    // title fallback and the play button disabled.
    val movie = movieInfo?.movieData
    if (movieInfo == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // Keyed by name, so the tag is worked out again only when the name changes, not on every
    // recomposition.
    val quality = remember(movie?.name) { mediaQualityTag(movie?.name) }
    val rating = remember(movie?.rating) { mediaRatingLabel(movie?.rating) }

    Row(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        verticalAlignment = Alignment.Top
    ) {
        GlideImage(
            imageModel = { movie?.streamIcon },
            modifier = Modifier.size(240.dp, 360.dp).clip(RoundedCornerShape(12.dp)),
            imageOptions = ImageOptions(contentScale = ContentScale.Crop)
        )
        Spacer(Modifier.width(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                mediaCleanTitle(movie?.name).ifEmpty { "Film" },
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = Color.White
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A badge appears only when its helper returns non-null, so a film may show none,
                // one or both.
                quality?.let { MediaBadge(it, MaterialTheme.colorScheme.primary) }
                rating?.let { MediaBadge("★ $it", Color(0xFFFFC229)) }
            }
            // A missing or blank plot falls back to the fixed placeholder. A long plot is cut at
            // ten lines with no ellipsis.
            Text(
                movieInfo.info?.plot?.takeIf { it.isNotBlank() } ?: "Pas de synopsis fourni par le panneau.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 10
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = onPlay,
                    enabled = movie != null,
                    modifier = Modifier.focusRequester(playFocusRequester)
                ) {
                    Icon(Icons.Filled.PlayArrow, null)
                    Spacer(Modifier.width(7.dp))
                    Text("LECTURE")
                }
                // Always enabled, even when movie is null. The icon and label follow isFavorite,
                // which changes only when the caller passes a new value.
                OutlinedButton(onClick = onToggleFavorite) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = null
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(if (isFavorite) "RETIRER DES FAVORIS" else "AJOUTER AUX FAVORIS")
                }
            }
        }
    }
}
