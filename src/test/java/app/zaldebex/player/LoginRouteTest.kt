/*
 * Fills the login form through Compose semantics and submits it. The test checks that the app
 * reaches main_menu and that PanelStandIn received the entered credentials. The panel is stopped
 * in finally.
 */
package app.zaldebex.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.zaldebex.stubs.PanelStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginRouteTest {
    @Test
    fun loginFormSignsInAndOpensHome() {
        val panel = PanelStandIn()
        val host = panel.start()
        try {
            val activity = startMainActivity()
            val model = newViewModel(activity)
            val nav = showRoutes(activity, model, "login")
            waitForText(activity, "SE CONNECTER")
            // Editable fields are found by their SetText action, in semantics order.
            val fields = semanticsNodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            // The values are written in the same order as model.login's arguments, which assumes
            // the fields appear in that order.
            listOf("demo", host, "demo", "demo").forEachIndexed { i, v -> fields[i].config[SemanticsActions.SetText].action!!(AnnotatedString(v)) }
            // Waiting up to one second for the host text confirms that the typed values reached
            // the form before it is submitted.
            waitForText(activity, host, 1_000)
            // Merged nodes put the button's text and its click action on one node, so the node can
            // be matched by text and then clicked.
            semanticsNodes(activity, merged = true).first {
                it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "SE CONNECTER" } == true
            }.config[SemanticsActions.OnClick].action!!()
            waitUntil { nav.currentDestination?.route == "main_menu" }
            assertEquals("main_menu", nav.currentDestination?.route)
            // Both credentials must appear as query parameters of a single recorded request.
            assertTrue(panel.requestedPaths.any { "username=demo" in it && "password=demo" in it })
        } finally {
            panel.stop()
        }
    }
}
