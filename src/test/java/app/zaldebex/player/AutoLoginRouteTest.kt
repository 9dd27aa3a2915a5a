package app.zaldebex.player

import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.PlaylistDatabase
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.utils.UpdateManager
import app.zaldebex.stubs.PanelStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** With a saved playlist and auto-login, splash signs in to it again and leads to the home (J2, J6). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class AutoLoginRouteTest {
    @Test
    fun splashSignsInToTheLastPlaylistAndOpensTheHome() {
        ReflectionHelpers.setStaticField(PlaylistDatabase::class.java, "INSTANCE", null)
        val panel = PanelStandIn()
        val host = panel.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val settings = AppSettings(activity)
            val dao = PlaylistDatabase.getDatabase(activity).playlistDao()
            val earlier = MainViewModel(dao, settings, UpdateManager(activity), activity)
            earlier.login("demo", host, "demo", "demo")
            waitUntil { earlier.activePlaylistId.value != null }
            runBlocking { settings.setAutoLogin(true) }
            val model = MainViewModel(dao, settings, UpdateManager(activity), activity)
            val nav = showRoutes(activity, model, "splash")
            waitUntil { nav.currentDestination?.route == Screen.Home.route }
            assertEquals(Screen.Home.route, nav.currentDestination?.route)
            assertEquals(host, model.host)
        } finally {
            panel.stop()
        }
    }
}
