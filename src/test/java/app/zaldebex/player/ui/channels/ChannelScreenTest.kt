/*
 * Renders ChannelScreen inside a Robolectric ComponentActivity with two channels in one group. The
 * tests check the labels, the channel reported as selected, number entry by remote digits, and the
 * favourite action. Callbacks append stream ids to the settled, played and favourites lists, which
 * the tests read after pumping the main looper.
 */
package app.zaldebex.player.ui.channels

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.focus.FocusRequester
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChannelScreenTest {
    /**
     * Builds a LiveStream with the given number, name and stream id, all in group "7"; the other
     * fields stay null or zero.
     */
    private fun stream(num: Int, name: String, id: Int) = LiveStream(num, name, "live", id, null, null, null, "7", null, 0, null, 0)
    private val streams = listOf(stream(1, "Canal Un", 101), stream(12, "Canal Douze", 112))
    private val settled = mutableListOf<Int>()
    private val played = mutableListOf<Int>()
    private val favourites = mutableListOf<Int>()

    private fun open(): ComponentActivity {
        // setup() brings the activity to resumed before content is set.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ChannelScreen(
                liveStreams = streams, categories = listOf(Category("7", "Sport", 0)), liveStreamCount = 2,
                selectedLiveCategoryId = "7", selectedLiveStreamId = 112, epgPrograms = emptyList(), currentEpgMap = emptyMap(),
                isFavorite = { false }, onToggleFavorite = { favourites += it.streamId }, onSelectCategory = {},
                onChannelPlayed = { played += it.streamId }, onChannelSelected = { settled += it.streamId },
                epgDecoder = { it.orEmpty() }, initialChannelListVisible = false, onSessionChannelListHidden = {},
                onZapControlsVisible = {}, onChannelListRequested = {}, filterCategoryFocusRequester = FocusRequester(),
                onShowArchive = {}, onSelectArchiveChannel = {}, playbackUrlProvider = { "" }, onBackToHome = {},
            )
        }
        // Idling once lets the first composition and its effects run.
        ShadowLooper.idleMainLooper()
        return activity
    }

    @Test
    fun showsGroupsChannelsCountAndSettlesTheSelectedChannel() {
        val texts = screenTexts(open())
        assertTrue(texts.toString(), texts.containsAll(listOf("LIVE TV", "2 chaînes", "Sport", "Canal Un", "Canal Douze")))
        // With selectedLiveStreamId set to 112, the screen reports 112 as the latest settled
        // channel.
        assertEquals(112, settled.last())
    }

    @Test
    fun typedDigitsOpenTheChannelWithThatNumber() {
        val activity = open()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2))
        ShadowLooper.idleMainLooper()
        // Digits 1 then 2 form number 12, which belongs to stream 112, and nothing plays at once,
        // so the choice is deferred.
        assertTrue(played.isEmpty())
        val end = System.currentTimeMillis() + 5_000
        // The clock advances in 16 ms steps for up to 5 seconds until the deferred channel plays.
        while (played.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        assertEquals(listOf(112), played)
    }

    @Test
    fun favouriteActionTogglesTheFocusedChannel() {
        val activity = open()
        // Down, right, right and Enter, with the looper idled after each key so focus settles,
        // reach the favourite action of the focused channel 112.
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER).forEach {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            ShadowLooper.idleMainLooper()
        }
        assertEquals(listOf(112), favourites)
    }
}
