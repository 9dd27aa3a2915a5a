/*
 * Renders VodScreen with two movies and three groups and checks the first movie's cleaned title,
 * quality tag and rating label. It then taps the ACTION group and the Shrek title.
 */
package app.zaldebex.player.ui.vod

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.Movie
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
class VodScreenTest {
    /**
     * Every movie gets the string 8 in the sixth position, which the ★ 8.0 label asserted below is
     * expected to come from.
     */
    private fun movie(name: String, id: Int, added: String) = Movie(null, name, "movie", id, null, "8", null, added, "1", "mkv", null, null)

    @Test
    fun filmsOpenOnRecentsThenFollowTheChosenGroupAndFilm() {
        val fetched = mutableListOf<String>()
        val opened = mutableListOf<Int>()
        val groups = listOf(Category("-1", "★ FAVORIS", 0), Category("-2", "🕒 RÉCENTS", 0), Category("1", "ACTION", 0))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            VodScreen(listOf(movie("|FR| Dune 4K", 7, "200"), movie("Shrek", 8, "100")), groups, { fetched += it }, { opened += it.streamId })
        }
        ShadowLooper.idleMainLooper()
        val screen = activity.window.decorView
        // 4K must show as its own text, separate from the title Dune.
        assertTrue(listOf("Dune", "4K", "★ 8.0").all { text -> semanticsNodes(screen).any { it.shows(text) } })
        clickText(screen, "ACTION")
        clickText(screen, "Shrek")
        // The screen asks for -2 before any tap, then for 1 when ACTION is tapped; 8 is Shrek's
        // streamId.
        assertEquals(listOf("-2", "1"), fetched)
        assertEquals(listOf(8), opened)
    }
}
