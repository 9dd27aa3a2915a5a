/*
 * Renders SettingsScreen and taps four rows through clickText. Three rows write through their
 * callbacks, while parental control, which starts on, opens a PIN dialog instead of writing.
 */
package app.zaldebex.player.ui.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @Test
    fun rowsWriteThroughTheirCallbacksAndParentalOffAsksForThePin() {
        val writes = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SettingsScreen(
                "System", { writes += "dns=$it" }, true, {}, true, {}, true, {}, true, {},
                false, { writes += "docs=$it" }, 1.0f, { writes += "scale=$it" },
                "", {}, "", {}, "", {}, "", {},
                true, { writes += "parental=$it" }, "1234", {}, {}, {}, {}, {}, {}, {}
            )
        }
        ShadowLooper.idleMainLooper()
        val screen = activity.window.decorView
        listOf("Cloudflare (1.1.1.1)", "Top documentaires", "Taille du texte", "Contrôle parental").forEach { clickText(screen, it) }
        // docs starts false and the text scale at 1.0f, so one tap each gives docs=true and
        // scale=1.1. No parental entry is expected, since the dialog opens instead.
        assertEquals(listOf("dns=1.1.1.1", "docs=true", "scale=1.1"), writes)
        // The dialog has its own window, so the test searches its decor view, not the activity's.
        assertTrue(semanticsNodes(ShadowDialog.getLatestDialog().window!!.decorView).any { it.shows("Code PIN parental") })
    }
}
