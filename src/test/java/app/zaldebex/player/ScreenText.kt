package app.zaldebex.player

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.PlaylistDatabase
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.utils.UpdateManager
import app.zaldebex.player.utils.ActivationManager
import app.zaldebex.player.utils.LicenseAccess
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.flow.first
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** The activity's window and the windows of the dialogs it shows (Compose dialogs have their own). */
fun windowRoots(activity: Activity): List<View> =
    listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

/** The Compose semantics nodes of the activity's windows. */
fun semanticsNodes(activity: Activity, merged: Boolean = false): List<SemanticsNode> =
    windowRoots(activity).flatMap { app.zaldebex.player.ui.settings.semanticsNodes(it, merged) }

/** Texts and content descriptions the activity shows: plain TextViews and Compose semantics. */
fun screenTexts(activity: Activity): List<String> {
    val out = mutableListOf<String>()
    semanticsNodes(activity).forEach { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
    }
    fun walk(view: View) {
        if (view is TextView) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    windowRoots(activity).forEach(::walk)
    return out
}

/** Lets the main looper and background work run until [text] is shown or the time runs out. */
fun waitForText(activity: Activity, text: String, timeoutMs: Long = 15_000): List<String> {
    val end = System.currentTimeMillis() + timeoutMs
    var texts = screenTexts(activity)
    while (texts.none { it.contains(text) } && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(20)
        texts = screenTexts(activity)
    }
    return texts
}

/** Lets the main looper and background work run until [done] holds or the time runs out. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

/** MainActivity over a fresh database: Room's singleton would otherwise outlive the test that opened it. */
fun startMainActivity(): MainActivity {
    ReflectionHelpers.setStaticField(PlaylistDatabase::class.java, "INSTANCE", null)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** A MainViewModel over the activity's database, settings and update manager, as MainActivity's factory builds it. */
fun newViewModel(activity: MainActivity) =
    MainViewModel(PlaylistDatabase.getDatabase(activity).playlistDao(), AppSettings(activity), UpdateManager(activity), activity)

/** Shows the app's routes behind the gate, as AppNavigation joins them for a ready device, and opens [route]. */
fun showRoutes(activity: MainActivity, model: MainViewModel, route: String): NavHostController {
    var nav: NavHostController? = null
    activity.setContent {
        val controller = rememberNavController().also { nav = it }
        val licence = remember { mutableStateOf<LicenseAccess?>(null) }
        AppRoutes(model, controller, true, false, false, remember { ActivationManager(activity) }, licence)
        LaunchedEffect(Unit) {
            // The graph is set once the Scaffold has laid out its content.
            controller.currentBackStackEntryFlow.first()
            if (route != "splash") controller.navigate(route) { popUpTo("splash") { inclusive = true } }
        }
    }
    waitUntil { nav?.currentDestination?.route == route }
    return nav!!
}

/**
 * Under Robolectric a Scaffold that a navigation transition brings in is left unmeasured until the
 * window's size changes; a one-pixel resize and back has it laid out, as a device does at once.
 */
fun relayout(activity: Activity) {
    waitUntil(1_000) { false }
    val root = activity.window.decorView
    for (width in listOf(root.width - 1, root.width)) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, root.height)
    }
}
