/*
 * Starts ExoVideoSurface on a live URL of the panel and waits up to 20 seconds, pumping the main
 * looper, until the player reports a non-null error. It then checks that the panel saw the request
 * for that path and that a non-blank error message arrived.
 */
package app.zaldebex.player.ui.player

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import app.zaldebex.stubs.PanelStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Collections
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerSurfaceTest {
    @Test
    fun exoEngineRequestsTheStreamAndReportsItsError() {
        val panel = PanelStandIn()
        val url = panel.start() + "/live/demo/demo/999.ts"
        // A synchronized list, so an append from another thread cannot race the polling read.
        val errors = Collections.synchronizedList(mutableListOf<String?>())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ExoVideoSurface(url, url, 0L, true, SystemPictureMode.FIT, PlayerSettings("exo", "medium", "none"),
                mutableStateOf(null), { _, _ -> }, { errors += it }, {})
        }
        val end = System.currentTimeMillis() + 20_000
        // The loop ends on the first non-null error or at the deadline; a timeout is caught by the
        // final assert, not here.
        while (errors.none { it != null } && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        panel.stop()
        assertTrue(panel.requestedPaths.toString(), "/live/demo/demo/999.ts" in panel.requestedPaths)
        assertTrue(errors.toString(), errors.any { !it.isNullOrBlank() })
    }
}
