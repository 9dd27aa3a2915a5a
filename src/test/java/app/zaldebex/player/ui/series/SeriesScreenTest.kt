/*
 * Renders SeriesScreen with two series and the favourites and recents groups, then checks the
 * title count, a stripped title and a resume label. It then taps one series and checks which
 * category was fetched and which series was opened.
 */
package app.zaldebex.player.ui.series

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.zaldebex.player.data.model.Category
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
class SeriesScreenTest {
    @Test
    fun seriesShowTheRoutesCountAndResumeLabelAndOpenTheTappedSeries() {
        val fetched = mutableListOf<String>()
        val opened = mutableListOf<Int>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SeriesScreen(
                series = listOf(Series(name = "Dark", seriesId = 3, lastModified = "5"), Series(name = "FR - Lupin", seriesId = 4, lastModified = "9")),
                categories = listOf(Category("-1", "★ FAVORIS", 0), Category("-2", "🕒 RÉCENTS", 0)),
                onCategoryClick = { fetched += it },
                totalCount = 2,
                getResumeLabel = { id -> if (id == 3) "S01E02" else null },
                onSeriesClick = { opened += it.seriesId }
            )
        }
        ShadowLooper.idleMainLooper()
        val screen = activity.window.decorView
        // shows matches a whole Text entry, so finding Lupin means FR - was dropped from the name.
        // The resume text comes from getResumeLabel, which gives S01E02 only for series 3, Dark.
        assertTrue(listOf("2 titres", "Lupin", "à reprendre · S01E02").all { text -> semanticsNodes(screen).any { it.shows(text) } })
        clickText(screen, "Dark")
        // No group was tapped, so the screen makes the -2 request by itself.
        assertEquals(listOf("-2"), fetched)
        assertEquals(listOf(3), opened)
    }
}
