/*
 * Opens the settings route in property initializers, which JUnit reruns for each test instance.
 * Rows are clicked by their labels. One test checks the view model's setting values after the
 * clicks; the other checks the destinations that rows open.
 */
package app.zaldebex.player

import app.zaldebex.player.ui.settings.clickText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings route's rows, pressed as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsRouteTest {
    /**
     * Initializers run top to bottom, so the activity exists before the model, and both exist
     * before the routes are shown.
     */
    private val activity = startMainActivity()
    private val model = newViewModel(activity)
    private val nav = showRoutes(activity, model, "settings").also {
        relayout(activity)
        waitForText(activity, "LECTURE")
    }

    /** Network buffer, live format, player engine and subtitle language (J40, J41, J42). */
    @Test
    fun playbackRowsWriteTheirSettings() {
        // The rows are clicked in order, and the wait below watches only the last row's setting.
        listOf("Tampon réseau élevé", "Direct en MPEG-TS (ts)", "Lecteur ExoPlayer (Media3)", "Sous-titres en français")
            .forEach { clickText(activity.window.decorView, it) }
        waitUntil { model.preferredSubtitleLang.value == "fra" }
        // Each of the four settings must hold the value written by its row.
        assertEquals(
            listOf("high", "ts", "exo", "fra"),
            listOf(model.networkBuffer.value, model.liveStreamFormat.value, model.playerEngine.value, model.preferredSubtitleLang.value),
        )
        // The live addresses follow the chosen format.
        assertTrue(model.liveUrlFor(7).endsWith("/7.ts"))
    }

    /** List management and activation are opened from their rows (J50). */
    @Test
    fun rowsOpenListManagementAndActivation() {
        clickText(activity.window.decorView, "Gestion des listes")
        waitUntil { nav.currentDestination?.route == "list_management" }
        assertEquals("list_management", nav.currentDestination?.route)
        // After popping back, the settings route is laid out again and "Activation" is awaited
        // before it is clicked.
        nav.popBackStack()
        waitUntil { nav.currentDestination?.route == "settings" }
        relayout(activity)
        waitForText(activity, "Activation")
        clickText(activity.window.decorView, "Activation")
        waitUntil { nav.currentDestination?.route == "activation" }
        assertEquals("activation", nav.currentDestination?.route)
    }
}
