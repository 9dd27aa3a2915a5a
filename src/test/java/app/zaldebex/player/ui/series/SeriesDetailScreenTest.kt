/*
 * Renders SeriesDetailScreen in a Robolectric activity with one season of two episodes and a
 * history entry for episode 102. It then presses the resume button and the favourite button
 * through clickText and checks that both callbacks fired, in that order, with the expected episode
 * and season.
 */
package app.zaldebex.player.ui.series

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.data.model.Episode
import app.zaldebex.player.data.model.Season
import app.zaldebex.player.data.model.Series
import app.zaldebex.player.data.model.SeriesInfo
import app.zaldebex.player.ui.settings.clickText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SeriesDetailScreenTest {
    @Test
    fun resumeOpensTheLastWatchedEpisodeWithItsSeason() {
        val played = mutableListOf<String>()
        val episodes = listOf(Episode("101", 1, "Pilote", "mkv", null, null), Episode("102", 2, "Suite", "mkv", null, null))
        val info = SeriesInfo(listOf(Season(1)), Series(name = "Dark"), mapOf("1" to episodes))
        // The URL names episode 102, the second one, which the S1 · E2 label clicked below and the
        // expected 102/S1 refer to. The values 9 and 4 match the seriesId and playlistId given to
        // the screen.
        val history = listOf(WatchHistoryItem("http://panel/series/u/p/102.mkv", "Dark", null, 30_000, 60_000, 5, 9, 1, 2, 4))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SeriesDetailScreen(seriesInfo = info, seriesId = 9, playlistId = 4, watchHistory = history, isFavorite = true,
                onFavoriteClick = { played += "fav" }, onEpisodeClick = { played += "${it.id}/S${it.season}" })
        }
        ShadowLooper.idleMainLooper()
        clickText(activity.window.decorView, "REPRENDRE S1 · E2")
        // With isFavorite set to true, the favourite button is expected to read RETIRER DES
        // FAVORIS.
        clickText(activity.window.decorView, "RETIRER DES FAVORIS")
        assertEquals(listOf("102/S1", "fav"), played)
    }
}
