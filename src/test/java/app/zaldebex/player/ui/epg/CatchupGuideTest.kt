/*
 * Renders EPGScreen with a catch-up channel and two programmes, one that ended a minute ago and
 * one that starts in a minute. It checks that the guide lists both and that pressing "Lecture"
 * plays only the ended one. Compose semantics are reached through the ViewRootForTest found under
 * the window's decor view.
 */
package app.zaldebex.player.ui.epg

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CatchupGuideTest {
    @Test
    fun tvGuideListsTodaysProgrammesAndPlaysAnEndedOne() {
        // EPG times are epoch seconds passed as strings. The ended programme ran from 1,800 to 60
        // seconds ago; the later one runs from 60 to 3,600 seconds ahead.
        val now = System.currentTimeMillis() / 1000
        val ended = EpgProgram("1", "c", "Journal", null, null, null, null, "c", "${now - 1_800}", "${now - 60}")
        val later = EpgProgram("2", "c", "Film du soir", null, null, null, null, "c", "${now + 60}", "${now + 3_600}")
        val channel = LiveStream(1, "Canal Info", "live", 5, null, "c", null, "9", null, 1, null, 3)
        val played = mutableListOf<EpgProgram>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            EPGScreen(
                channelName = "Canal Info", channelIcon = null, epgPrograms = listOf(ended, later), isCatchupAvailable = true,
                showPastPrograms = true, channels = listOf(channel), selectedChannelId = 5,
                selectedCatchupProgramStart = null, selectedCatchupDay = 7, onPlayCatchup = { played += it },
            )
        }
        ShadowLooper.idleMainLooper()
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("RATTRAPAGE", "Canal Info", "Journal", "Film du soir")))
        val root = findRoot(activity.window.decorView)
        // Unmerged nodes are searched so the text node itself is found; the loop then climbs
        // parents to the first node that carries a click action.
        var node = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Lecture" } == true }
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent!!
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
        // Only the ended programme reaches onPlayCatchup.
        assertEquals(listOf(ended), played)
    }

    private fun findRoot(view: View): ViewRootForTest {
        if (view is ViewRootForTest) return view
        // Depth-first search. A subtree without a root throws, runCatching swallows that and moves
        // to the next child, and a found root returns straight out of findRoot.
        if (view is ViewGroup) for (i in 0 until view.childCount) runCatching { return findRoot(view.getChildAt(i)) }
        throw NoSuchElementException()
    }
}
