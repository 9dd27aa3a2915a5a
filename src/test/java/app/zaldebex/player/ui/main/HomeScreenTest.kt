/*
 * Renders MainMenuScreen with only a watch history and opens the continue-watching dialog. It
 * checks which entries the dialog lists, in what order, and that its watch button resumes the
 * first one.
 */
package app.zaldebex.player.ui.main

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.zaldebex.player.data.local.WatchHistoryItem
import app.zaldebex.player.ui.settings.clickText
import app.zaldebex.player.ui.settings.semanticsNodes
import app.zaldebex.player.ui.settings.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Every entry is 60,000 ms long, and the URL is built from the title, so two entries with one
     * title share a URL.
     */
    private fun item(title: String, position: Long, updatedAt: Long) =
        WatchHistoryItem("http://panel/movie/u/p/$title.mp4", title, null, position, 60_000L, updatedAt)

    @Test
    fun continueWatchingListsStartedEntriesNewestFirstAndResumesTheFirst() {
        val resumed = mutableListOf<String>()
        // Fini has position 0 despite the newest updatedAt (9); Dune appears twice, with updatedAt
        // 1 and 3; Shrek has updatedAt 2.
        val history = listOf(item("Dune", 5_000, 1), item("Fini", 0, 9), item("Shrek", 9_000, 2), item("Dune", 7_000, 3))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            MainMenuScreen(
                emptyList(), emptyList(), history, emptyList(), emptyList(), emptyList(), emptyMap(), false, true, false,
                emptyMap(), emptyMap(), false, emptyList(), {}, {}, {}, {}, {}, {}, false, {}, {}, {}, {}, {}, {}, {}, {}, {},
                { resumed += it.title }, null, {}
            )
        }
        ShadowLooper.idleMainLooper()
        clickText(activity.window.decorView, "Continuer à regarder")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val titles = semanticsNodes(dialog).flatMap { node -> listOf("Dune", "Shrek", "Fini").filter { node.shows(it) } }
        // Fini is left out, and Dune shows once ahead of Shrek, matching its newer entry (3
        // against 2).
        assertEquals(listOf("Dune", "Shrek"), titles)
        clickText(dialog, "REGARDER")
        assertEquals(listOf("Dune"), resumed)
        // The home screen's "Recherche" entry is still in the activity's tree after resuming.
        assertTrue(semanticsNodes(activity.window.decorView).any { it.shows("Recherche") })
    }
}
