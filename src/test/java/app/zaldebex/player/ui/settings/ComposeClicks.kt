package app.zaldebex.player.ui.settings

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowLooper

/** Semantics nodes of every Compose root under [view] (an activity's or a dialog's decor view). */
internal fun semanticsNodes(view: View, merged: Boolean = false): List<SemanticsNode> = buildList {
    fun walk(v: View) {
        if (v is ViewRootForTest) addAll(v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged))
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(view)
}

internal fun SemanticsNode.shows(text: String) =
    config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
        config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true

/** Clicks the nearest clickable node at or above the one showing [text], then lets the main looper run. */
internal fun clickText(view: View, text: String) {
    var node: SemanticsNode? = semanticsNodes(view).first { it.shows(text) }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    ShadowLooper.idleMainLooper()
}
