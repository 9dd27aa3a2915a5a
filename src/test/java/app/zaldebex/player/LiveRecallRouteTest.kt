/*
 * Plays two channels of category 10 one after the other, then opens the recall dialog and picks
 * the first channel again. It checks that this channel moves to the head of the recall list. Setup
 * is inline rather than inherited, and PanelStandIn is stopped in finally even when an assertion
 * fails.
 */
package app.zaldebex.player

import android.view.KeyEvent
import app.zaldebex.player.ui.settings.clickText
import app.zaldebex.stubs.PanelStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The recall key in the live player lists the last channels, and choosing one plays it again (J29). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class LiveRecallRouteTest {
    @Test
    fun recallKeyListsTheLastChannelsAndReturnsToOne() {
        val panel = PanelStandIn()
        val host = panel.start()
        try {
            val activity = startMainActivity()
            val model = newViewModel(activity)
            model.login("demo", host, "demo", "demo")
            waitUntil { model.activePlaylistId.value != null }
            model.fetchStreams("10")
            waitUntil { model.streams.size >= 2 }
            // Destructuring takes the first two streams; the size wait above guarantees that both
            // exist.
            val (first, second) = model.streams
            val nav = showRoutes(activity, model, "main_menu")
            playLiveStream(model, nav, first)
            playLiveStream(model, nav, second)
            waitUntil { nav.currentDestination?.route?.startsWith("player") == true }
            // Seeing the second channel's name confirms it is the one playing before recall is
            // opened.
            waitForText(activity, second.name)
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_LAST_CHANNEL))
            waitForText(activity, "RECALL · DERNIÈRES CHAÎNES")
            // The earlier channel is numbered "2." because the channel played last heads the list.
            clickText(ShadowDialog.getLatestDialog().window!!.decorView, "2. ${first.name}")
            waitUntil { model.getRecallChannelNames().firstOrNull() == first.name }
            // After replaying it, the first channel leads and the second follows.
            assertEquals(listOf(first.name, second.name), model.getRecallChannelNames())
        } finally {
            panel.stop()
        }
    }
}
