package app.zaldebex.player

import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.stubs.PanelStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** With a saved playlist and auto-login, splash signs in to it again and leads to the home (J2, J6). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class AutoLoginRouteTest {
    @Test
    fun splashSignsInToTheLastPlaylistAndOpensTheHome() {
        val panel = PanelStandIn()
        val host = panel.start()
        try {
            val activity = startMainActivity()
            val settings = AppSettings(activity)
            val earlier = newViewModel(activity)
            earlier.login("demo", host, "demo", "demo")
            waitUntil { earlier.activePlaylistId.value != null }
            runBlocking { settings.setAutoLogin(true) }
            val model = newViewModel(activity)
            val nav = showRoutes(activity, model, "splash")
            waitUntil { nav.currentDestination?.route == Screen.Home.route }
            assertEquals(Screen.Home.route, nav.currentDestination?.route)
            assertEquals(host, model.host)
        } finally {
            panel.stop()
        }
    }
}

/** With a saved playlist but auto-login off, nobody is signed in: splash offers the playlists (J2, J6). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SplashWithoutAutoLoginRouteTest {
    @Test
    fun withoutAutoLoginSplashOffersTheSavedPlaylists() {
        val panel = PanelStandIn()
        val host = panel.start()
        try {
            val activity = startMainActivity()
            val earlier = newViewModel(activity)
            var saved = false
            earlier.login("demo", host, "demo", "demo") { saved = it }
            waitUntil { saved }
            // Auto-login is off by default: the last playlist is remembered but nobody is signed in.
            val model = newViewModel(activity)
            val nav = showRoutes(activity, model, "splash")
            waitUntil { nav.currentDestination?.route == Screen.Playlists.route }
            assertEquals(Screen.Playlists.route, nav.currentDestination?.route)
            assertEquals("", model.host)
        } finally {
            panel.stop()
        }
    }
}
