/*
 * Draws a search screen that keeps no query or result state of its own. The caller passes in the
 * query text and three result lists, and gets back each edit through onQueryChange and each pick
 * through a click callback. SearchScreen puts a text field above one lazy list. In that list
 * SearchHeader labels each group and SearchItem draws one row with a thumbnail and a title. Each
 * SearchItem keeps its own focus flag and passes it to focusGlow, so rows are highlighted one at a
 * time as focus moves.
 */
package app.zaldebex.player.ui.search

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.theme.focusGlow
import app.zaldebex.player.ui.theme.surfaceDark

import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

@Composable
fun SearchScreen(
    query: String,
    onQueryChange: (String) -> Unit,
    resultsChannels: List<LiveStream>,
    resultsMovies: List<Movie>,
    resultsSeries: List<Series>,
    showHeader: Boolean,
    onChannelClick: (LiveStream) -> Unit,
    onMovieClick: (Movie) -> Unit,
    onSeriesClick: (Series) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Search Input
        TextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            placeholder = { Text("Rechercher une chaîne, un film, une série") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = surfaceDark,
                unfocusedContainerColor = surfaceDark,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        // Headers and rows share one scrolling list, so the 16 dp spacing falls between every
        // entry, headers included.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Results
            if (showHeader) {
                // The indexing notice is only added above the groups. The result groups below it
                // are still drawn while showHeader is true.
                item { SearchHeader("Indexation du catalogue…") }
            }

            // A group with no matches adds neither its header nor any rows. If all three lists are
            // empty and showHeader is false, the area under the field stays blank.
            if (resultsChannels.isNotEmpty()) {
                item { SearchHeader("CHAÎNES") }
                // Items are added by count and index with no key, so each row is identified by its
                // position. The focus state remembered inside SearchItem therefore belongs to a
                // slot, not to a particular channel.
                items(resultsChannels.size) { i ->
                    val channel = resultsChannels[i]
                    SearchItem(channel.name, channel.streamIcon) { onChannelClick(channel) }
                }
            }

            if (resultsMovies.isNotEmpty()) {
                item { SearchHeader("FILMS") }
                items(resultsMovies.size) { i ->
                    val movie = resultsMovies[i]
                    // A null movie name shows as an empty title, so the row still appears and can
                    // still be clicked.
                    SearchItem(movie.name ?: "", movie.streamIcon) { onMovieClick(movie) }
                }
            }

            if (resultsSeries.isNotEmpty()) {
                item { SearchHeader("SÉRIES") }
                items(resultsSeries.size) { i ->
                    val series = resultsSeries[i]
                    // Series rows use the cover field as their image, where channels and movies
                    // use streamIcon.
                    SearchItem(series.name ?: "", series.cover) { onSeriesClick(series) }
                }
            }
        }
    }
}

@Composable
fun SearchItem(title: String, image: String?, onClick: () -> Unit) {
    // The flag is remembered per row and starts false whenever the row enters composition.
    var isFocused by remember { mutableStateOf(false) }

    // focusGlow sits outside the vertical padding, so the highlight covers the whole padded row.
    // onFocusChanged reads the focus of the clickable placed after it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { isFocused = it.isFocused }
            .focusGlow(isFocused)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(surfaceDark),
            contentAlignment = Alignment.Center
        ) {
            // The Box clips the image to rounded corners and paints surfaceDark behind it. Crop
            // scaling fills the 60 dp square whatever the image's shape.
            GlideImage(
                imageModel = { image },
                modifier = Modifier.fillMaxSize(),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop)
            )
        }
        Spacer(Modifier.width(16.dp))
        // The title is always white, whatever the theme's colours.
        Text(title, color = Color.White)
    }
}

@Composable
private fun SearchHeader(title: String) {
    // Headers use the theme's primary colour in bold, which sets them apart from the white row
    // titles.
    Text(title, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
}
