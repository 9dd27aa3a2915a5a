/*
 * Renders SearchScreen for the query "arte" with one channel, one film and one series. It checks
 * that each type gets its own heading and that tapping each result calls the callback for its type
 * with its own id.
 */
package app.zaldebex.player.ui.search

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.ui.settings.clickText
import app.zaldebex.player.ui.settings.semanticsNodes
import app.zaldebex.player.ui.settings.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @Test
    fun resultsAreGroupedByTypeAndEachOpensItsOwnTarget() {
        val opened = mutableListOf<String>()
        val channel = LiveStream(1, "Arte HD", "live", 11, null, null, null, "1", null, 0, null, 0)
        val movie = Movie(null, "Arte, le film", "movie", 22, null, null, null, null, "2", "mp4", null, null)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // Each callback records both type and id, so a tap routed to the wrong callback shows
            // up in the opened list.
            SearchScreen("arte", {}, listOf(channel), listOf(movie), listOf(Series(name = "Arte Séries", seriesId = 33)), false,
                { opened += "live:${it.streamId}" }, { opened += "movie:${it.streamId}" }, { opened += "series:${it.seriesId}" })
        }
        ShadowLooper.idleMainLooper()
        val screen = activity.window.decorView
        assertTrue(listOf("CHAÎNES", "FILMS", "SÉRIES").all { text -> semanticsNodes(screen).any { it.shows(text) } })
        listOf("Arte HD", "Arte, le film", "Arte Séries").forEach { clickText(screen, it) }
        // Clicks run in order, so the list reads channel 11, film 22, series 33.
        assertEquals(listOf("live:11", "movie:22", "series:33"), opened)
    }
}
