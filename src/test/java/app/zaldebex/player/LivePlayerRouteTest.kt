package app.zaldebex.player

import android.app.Activity
import android.view.KeyEvent
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.ui.settings.clickText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

private fun press(activity: Activity, code: Int) {
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
}

/** TV DIRECT in the default HLS format previews the channel through Media3, and the player plays it (J25, J27). */
class LiveHlsRouteTest : SignedInHome() {
    @Test
    fun hlsChannelPlaysThroughMedia3() {
        model.setPlayerEngine(AppSettings.ENGINE_EXO)
        model.fetchStreams("10")
        waitUntil { model.playerEngine.value == AppSettings.ENGINE_EXO && model.streams.isNotEmpty() }
        nav.navigate(Screen.Live.route)
        waitUntil { panel.requestedPaths.any { it.endsWith(".m3u8") } }
        val preview = panel.requestedPaths.first { it.endsWith(".m3u8") }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { nav.currentDestination?.route?.startsWith("player") == true && panel.requestedPaths.count { it == preview } >= 2 }
        assertTrue(nav.currentBackStackEntry?.arguments?.getString("url").orEmpty().endsWith(preview))
        // The playlist's segment is fetched too: Media3 read the HLS playlist.
        waitUntil { panel.requestedPaths.any { it == preview.replace(".m3u8", ".ts") } }
        assertTrue(panel.requestedPaths.toString(), preview.replace(".m3u8", ".ts") in panel.requestedPaths)
        assertFalse(activity.isFinishing)
    }
}

/**
 * The live player's overlay shows the channel's own number, its programme on air and that programme's
 * description; the green key names the picture mode; no side navigation is drawn beside the video (J27, J30, J37, J38).
 */
class LivePlayerOverlayRouteTest : SignedInHome() {
    @Test
    fun overlayShowsTheChannelAndItsProgrammeOverTheWholeScreen() {
        model.fetchStreams("11")
        waitUntil { model.streams.any { it.streamId == 111 } && 111 in model.currentEpgMap }
        playLiveStream(model, nav, model.streams.first { it.streamId == 111 })
        waitUntil { nav.currentDestination?.route?.startsWith("player") == true && "TV DIRECT" !in screenTexts(activity) }
        val texts = waitForText(activity, "Magazine sportif.")
        assertTrue(texts.toString(), texts.containsAll(listOf("5  FR: L'Équipe", "L'Équipe d'Estelle", "Magazine sportif.")))
        assertFalse(texts.toString(), "TV DIRECT" in texts || "none" in texts)
        press(activity, KeyEvent.KEYCODE_PROG_GREEN)
        assertTrue(waitForText(activity, "REMPLIR").contains("REMPLIR"))
    }
}

/**
 * In the live player the channel keys wrap around the group, the blue key toggles the favourite, and the
 * recall list brings back a channel of another group (J28, J29, J30).
 */
class LiveZapRouteTest : SignedInHome() {
    @Test
    fun channelKeysWrapFavouriteKeyTogglesAndRecallReachesAnotherGroup() {
        model.fetchStreams("11")
        waitUntil { model.streams.any { it.streamId == 111 } }
        playLiveStream(model, nav, model.streams.first { it.streamId == 111 })
        waitUntil { nav.currentDestination?.route?.startsWith("player") == true }
        nav.popBackStack()
        model.fetchStreams("10")
        waitUntil { model.streams.size == 4 && nav.currentDestination?.route == "main_menu" }
        playLiveStream(model, nav, model.streams.last())
        waitUntil { nav.currentDestination?.route?.startsWith("player") == true }
        relayout(activity)
        waitForText(activity, "4  FR: Arte")
        press(activity, KeyEvent.KEYCODE_CHANNEL_UP)
        waitUntil { model.playingLiveStreamId == 101 }
        assertEquals(101, model.playingLiveStreamId)
        press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitUntil { model.playingLiveStreamId == 104 }
        assertEquals(104, model.playingLiveStreamId)
        press(activity, KeyEvent.KEYCODE_PROG_BLUE)
        waitUntil { model.favorites.value.any { it.streamId == 104 } }
        assertEquals("Ajoutée aux favoris", ShadowToast.getTextOfLatestToast())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_LAST_CHANNEL))
        waitForText(activity, "RECALL · DERNIÈRES CHAÎNES")
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "3. FR: L'Équipe")
        waitUntil { model.playingLiveStreamId == 111 && model.streams.any { it.streamId == 111 } }
        assertEquals(111, model.playingLiveStreamId)
        assertEquals("11", model.selectedLiveCategoryId)
    }
}

/** In TV DIRECT the blue key toggles the focused channel's favourite and the green key opens its guide (J25, J28, J31). */
class LiveBrowserKeysRouteTest : SignedInHome() {
    @Test
    fun colourKeysRunTheActionBar() {
        model.fetchStreams("10")
        nav.navigate(Screen.Live.route)
        waitForText(activity, "LIVE TV")
        relayout(activity)
        waitUntil { model.streams.size == 4 }
        press(activity, KeyEvent.KEYCODE_PROG_BLUE)
        waitUntil { model.favorites.value.any { it.streamId == 101 } }
        assertTrue(model.favorites.value.any { it.streamId == 101 })
        press(activity, KeyEvent.KEYCODE_PROG_GREEN)
        waitUntil { nav.currentDestination?.route == Screen.Guide.route }
        assertEquals(Screen.Guide.route, nav.currentDestination?.route)
    }
}
