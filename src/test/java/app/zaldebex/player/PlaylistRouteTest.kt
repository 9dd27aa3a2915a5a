/*
 * Tests the playlists route against one playlist, "salon", saved through addPlaylist before each
 * test. Clicks go to texts in the activity's window or, through dialog(), in the latest dialog's
 * window. Stored state is read with playlists(), which takes the first emission of
 * model.playlists. The checks therefore see the database rather than the screen.
 */
package app.zaldebex.player

import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.settings.clickText
import app.zaldebex.player.ui.settings.shows
import app.zaldebex.stubs.PanelStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import app.zaldebex.player.ui.settings.semanticsNodes as nodesUnder

/** The playlist manager as the app joins it: a saved playlist is activated, deactivated, edited and deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PlaylistRouteTest {
    private val panel = PanelStandIn()
    private lateinit var activity: MainActivity
    private lateinit var model: MainViewModel

    @Before
    fun saveOnePlaylist() {
        val host = panel.start()
        activity = startMainActivity()
        model = newViewModel(activity)
        model.addPlaylist("salon", host, "demo", "demo")
        // Every test starts with exactly one stored playlist once this wait ends.
        waitUntil { playlists().isNotEmpty() }
    }

    @After
    fun stopPanel() = panel.stop()

    /**
     * runBlocking holds the test thread until the flow emits once and returns that snapshot.
     */
    private fun playlists(): List<Playlist> = runBlocking { model.playlists.first() }

    /**
     * The window's decor view is taken from the most recently created dialog; the !! fails if that
     * dialog has no window.
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** Opens the playlists route and waits for the saved playlist's card. */
    private fun openPlaylists() = showRoutes(activity, model, "playlists").also {
        relayout(activity)
        waitForText(activity, "ACTIVER")
    }

    @Test
    fun activateOpensHomeAndDeactivateEndsTheSession() {
        val nav = openPlaylists()
        // Before activation no account expiry is known, so the card shows the placeholder text.
        assertTrue(screenTexts(activity).contains("Expiration non communiquée"))
        clickText(activity.window.decorView, "ACTIVER")
        waitUntil { nav.currentDestination?.route == "main_menu" }
        assertEquals("main_menu", nav.currentDestination?.route)
        // Activation must leave an active playlist id behind, not only change the route.
        assertNotNull(model.activePlaylistId.value)
        nav.navigate("playlists")
        relayout(activity)
        // The panel's account expiry is now stored with the playlist and shown on its card and in the side menu.
        val texts = waitForText(activity, "DÉSACTIVER")
        // The card uses the "Expire le " form and the side menu uses the "Expire : " form.
        assertTrue(texts.any { it.startsWith("Expire le ") } && texts.any { it.startsWith("Expire : ") })
        clickText(activity.window.decorView, "DÉSACTIVER")
        waitUntil { model.activePlaylistId.value == null }
        assertNull(model.activePlaylistId.value)
        assertEquals("Playlist désactivée", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sideMenuSwitchesSection() {
        // Only the side menu is needed, so the routes are shown without waiting for the playlist
        // card.
        val nav = showRoutes(activity, model, "playlists")
        clickText(activity.window.decorView, "RÉGLAGES")
        waitUntil { nav.currentDestination?.route == "settings" }
        assertEquals("settings", nav.currentDestination?.route)
    }

    @Test
    fun editRenamesAndABlankPasswordKeepsTheStoredOne() {
        openPlaylists()
        clickText(activity.window.decorView, "Édition")
        // The search starts at the node showing "NOM" and climbs to the first ancestor that
        // accepts text; if there is none, field ends null and the !! below fails.
        var field: SemanticsNode? = nodesUnder(dialog()).first { it.shows("NOM") }
        while (field != null && field.config.getOrNull(SemanticsActions.SetText) == null) field = field.parent
        field!!.config[SemanticsActions.SetText].action!!(AnnotatedString("chambre"))
        // A condition that never holds makes the looper run for a full second, letting the new
        // name settle before the update is pressed.
        waitUntil(1_000) { false }
        clickText(dialog(), "Mettre à jour")
        // "chambre" is stored as "CHAMBRE"; the password field is left untouched and the stored
        // pass stays "demo".
        waitUntil { playlists().single().name == "CHAMBRE" }
        assertEquals("CHAMBRE" to "demo", playlists().single().let { it.name to it.pass })
        assertEquals("Playlist mise à jour", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteAsksFirstThenRemovesThePlaylist() {
        openPlaylists()
        clickText(activity.window.decorView, "Suppression")
        clickText(dialog(), "Annuler")
        // Cancelling the confirmation must leave the one playlist in place.
        assertEquals(1, playlists().size)
        clickText(activity.window.decorView, "Suppression")
        // The delete confirmation must be on screen before "Supprimer" is pressed.
        assertTrue(screenTexts(activity).contains("Supprimer cette playlist ?"))
        clickText(dialog(), "Supprimer")
        waitUntil { playlists().isEmpty() }
        assertTrue(playlists().isEmpty())
    }
}
