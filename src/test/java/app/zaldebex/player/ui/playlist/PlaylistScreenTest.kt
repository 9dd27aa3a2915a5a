/*
 * Renders PlaylistScreen and drives its dialogs through Compose semantics. Unlocking playlists
 * must pass on only a six-digit code, and a card whose activation fails must be ready to activate
 * again.
 */
package app.zaldebex.player.ui.playlist

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.ui.settings.clickText
import app.zaldebex.player.ui.settings.semanticsNodes
import app.zaldebex.player.ui.settings.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaylistScreenTest {
    @Test
    fun unlockSendsOnlyASixDigitCode() {
        val synced = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The last callback receives the code entered in the unlock dialog.
            PlaylistScreen(emptyList<Playlist>(), 2, null, { _, _, _, _ -> }, { _, _, _, _, _ -> }, {}, { _, _ -> }, {}, { synced += it })
        }
        ShadowLooper.idleMainLooper()
        clickText(activity.window.decorView, "DÉVERROUILLER LES LISTES")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // Finds the node showing "CODE", climbs to the first ancestor with a SetText action, sets
        // the text directly, then idles so the dialog recomposes.
        fun type(code: String) {
            var node: SemanticsNode? = semanticsNodes(dialog).first { it.shows("CODE") }
            while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
            node!!.config[SemanticsActions.SetText].action!!(AnnotatedString(code))
            ShadowLooper.idleMainLooper()
        }
        // Five digits are not passed on, and the same dialog view still takes the second,
        // six-digit attempt.
        type("12345")
        clickText(dialog, "DÉVERROUILLER")
        type("123456")
        clickText(dialog, "DÉVERROUILLER")
        assertEquals(listOf("123456"), synced)
    }

    @Test
    fun aFailedActivationCanBeTriedAgain() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The activation callback answers done(false) at once, so every attempt fails.
            PlaylistScreen(listOf(Playlist(4, "SALON", "http://panel", "demo", "demo")), 0, null, { _, _, _, _ -> }, { _, _, _, _, _ -> }, {}, { _, done -> done(false) }, {}, {})
        }
        ShadowLooper.idleMainLooper()
        var button: SemanticsNode? = semanticsNodes(activity.window.decorView).first { it.shows("ACTIVER") }
        // Climbs from the "ACTIVER" text to the ancestor that holds the click action.
        while (button!!.config.getOrNull(SemanticsActions.OnClick) == null) button = button.parent
        // Frames wait for the clock, so a card left activating spins for 200 ms, not for ever.
        ShadowChoreographer.setPaused(true)
        button.config[SemanticsActions.OnClick].action!!()
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // After the failed attempt, the card shows "ACTIVER" again.
        assertTrue(semanticsNodes(activity.window.decorView).any { it.shows("ACTIVER") })
    }
}
