/*
 * Renders VodDetailScreen for one movie with a plot and checks that its cleaned title, quality tag
 * and plot appear as separate texts. It then clicks play and the favourite button.
 */
package app.zaldebex.player.ui.vod

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.zaldebex.player.data.model.Movie
import app.zaldebex.player.data.model.MovieDetails
import app.zaldebex.player.data.model.MovieInfo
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
class VodDetailScreenTest {
    @Test
    fun detailShowsThePlotAndPlaysOrTogglesTheFavourite() {
        val actions = mutableListOf<String>()
        // The raw name carries both a language prefix and [FHD], which the screen must split into
        // Dune and FHD.
        val movie = Movie(null, "FR - Dune [FHD]", "movie", 7, null, null, null, null, "1", "mkv", null, null)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // With false as the second argument, the favourite button is expected to read AJOUTER
            // AUX FAVORIS; the two lambdas record fav and play.
            VodDetailScreen(MovieInfo(MovieDetails("Une planète de sable."), movie), false, { actions += "fav" }, { actions += "play" })
        }
        ShadowLooper.idleMainLooper()
        val screen = activity.window.decorView
        assertTrue(listOf("Dune", "FHD", "Une planète de sable.").all { text -> semanticsNodes(screen).any { it.shows(text) } })
        clickText(screen, "LECTURE")
        clickText(screen, "AJOUTER AUX FAVORIS")
        assertEquals(listOf("play", "fav"), actions)
    }
}
