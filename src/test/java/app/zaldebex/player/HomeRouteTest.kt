package app.zaldebex.player

import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.PlaylistDatabase
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.utils.UpdateManager
import app.zaldebex.stubs.PanelStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The home as the app joins it, signed in to the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class HomeRouteTest {
    @Test
    fun homeShowsThePanelsNewestFilmAndChannels() {
        ReflectionHelpers.setStaticField(PlaylistDatabase::class.java, "INSTANCE", null)
        val panel = PanelStandIn()
        val host = panel.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val model = MainViewModel(PlaylistDatabase.getDatabase(activity).playlistDao(), AppSettings(activity), UpdateManager(activity), activity)
            model.login("demo", host, "demo", "demo")
            waitUntil { model.activePlaylistId.value != null && model.categories.isNotEmpty() }
            showRoutes(activity, model, "main_menu")
            relayout(activity)
            // The shelves show the panel's newest FHD film and its channels.
            assertTrue(waitForText(activity, "TV EN DIRECT").containsAll(listOf("Mission Extrême FHD", "FR: TF1 FHD")))
        } finally {
            panel.stop()
        }
    }
}
