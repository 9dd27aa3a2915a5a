package app.zaldebex.player

import android.app.Activity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navOptions
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.PlaylistDatabase
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.LicenseAccess
import app.zaldebex.player.utils.UpdateManager
import app.zaldebex.stubs.PanelStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginRouteTest {
    @Test
    fun loginFormSignsInAndOpensHome() {
        ReflectionHelpers.setStaticField(PlaylistDatabase::class.java, "INSTANCE", null)
        val panel = PanelStandIn()
        val host = panel.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val model = MainViewModel(PlaylistDatabase.getDatabase(activity).playlistDao(), AppSettings(activity), UpdateManager(activity), activity)
            lateinit var nav: NavHostController
            activity.setContent {
                nav = rememberNavController()
                val focus = remember { FocusRequester() }
                val flag = remember { mutableStateOf(false) }
                val licence = remember { mutableStateOf<LicenseAccess?>(null) }
                val manager = remember { ActivationManager(activity) }
                val options = remember { navOptions { } }
                val onRoute = remember { { route: String -> nav.navigate(route) } }
                appNavigationContent(
                    model, true, true, false, emptyList(), emptyList(), onRoute, focus, "login", focus, focus, focus, focus,
                    activity, nav.currentBackStackEntryAsState(), flag, nav, flag, activity, options, manager, licence, PaddingValues()
                )
                LaunchedEffect(Unit) { nav.navigate("login") }
            }
            waitForText(activity, "SE CONNECTER")
            val fields = semanticsNodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            listOf("demo", host, "demo", "demo").forEachIndexed { i, v -> fields[i].config[SemanticsActions.SetText].action!!(AnnotatedString(v)) }
            waitForText(activity, host, 1_000)
            semanticsNodes(activity, merged = true).first {
                it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "SE CONNECTER" } == true
            }.config[SemanticsActions.OnClick].action!!()
            val end = System.currentTimeMillis() + 15_000
            while (nav.currentDestination?.route != "main_menu" && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
                Thread.sleep(20)
            }
            assertEquals("main_menu", nav.currentDestination?.route)
            assertTrue(panel.requestedPaths.any { "username=demo" in it && "password=demo" in it })
        } finally {
            panel.stop()
        }
    }
}
