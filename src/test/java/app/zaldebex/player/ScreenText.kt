package app.zaldebex.player

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The activity's window and the windows of the dialogs it shows (Compose dialogs have their own). */
fun windowRoots(activity: Activity): List<View> =
    listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

/** The Compose semantics nodes of the activity's windows. */
fun semanticsNodes(activity: Activity, merged: Boolean = false): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(view: View) {
        if (view is ViewRootForTest) out += view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    windowRoots(activity).forEach(::walk)
    return out
}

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
