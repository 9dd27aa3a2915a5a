package app.zaldebex.player

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.ui.settings.clickText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** The GUIDE key opens the guide (J8); an ended programme plays as catch-up and, at its end, the next one follows (J31, J32). */
class GuideCatchupRouteTest : SignedInHome() {
    @Test
    fun guideKeyOpensTheGuideAndAnEndedProgrammePlaysThenAdvances() {
        model.setPlayerEngine(AppSettings.ENGINE_EXO)
        waitUntil { model.playerEngine.value == AppSettings.ENGINE_EXO }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE))
        waitUntil { nav.currentDestination?.route == Screen.Guide.route }
        waitForText(activity, "Regarder en direct")
        relayout(activity)
        waitForText(activity, "FR: TF1 FHD")
        clickText(activity.window.decorView, "FR: TF1 FHD")
        // The stand-in's programmes: "Les Feux de l'amour" began two hours before the current hour, "Koh-Lanta" one hour before.
        val now = System.currentTimeMillis()
        val feux = now - now % 3_600_000L - 7_200_000L
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        waitForText(activity, "Le Grand Concours")
        if (feux < midnight.timeInMillis) clickText(activity.window.decorView, "Hier")
        relayout(activity)
        // The list opens on the programme on air; earlier ones are above it.
        waitUntil {
            semanticsNodes(activity).filter { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
                .forEach { it.config[SemanticsActions.ScrollBy].action!!(0f, -500f) }
            screenTexts(activity).contains("Les Feux de l'amour")
        }
        clickText(activity.window.decorView, "Les Feux de l'amour")
        waitUntil { nav.currentDestination?.route?.startsWith("player") == true }
        val timeshift = { panel.requestedPaths.filter { it.startsWith("/timeshift/") }.distinct() }
        waitUntil { timeshift().isNotEmpty() }
        // The player's end of playback asks for the next programme.
        val url = nav.currentBackStackEntry!!.arguments!!.getString("url")!!
        assertTrue(tryAdvanceCatchup(model, nav, url))
        waitUntil { timeshift().size >= 2 }
        val format = SimpleDateFormat("yyyy-MM-dd:HH-mm").apply { timeZone = TimeZone.getTimeZone("Europe/Paris") }
        // Each request starts 30 s early and lasts a minute longer than the programme.
        assertEquals(listOf(feux, feux + 3_600_000L).map { "/timeshift/demo/demo/61/${format.format(Date(it - 30_000L))}/101.ts" }, timeshift())
        // "Le Grand Concours" is on now: it is not archived yet, so nothing follows "Koh-Lanta".
        assertFalse(tryAdvanceCatchup(model, nav, nav.currentBackStackEntry!!.arguments!!.getString("url")!!))
    }
}
