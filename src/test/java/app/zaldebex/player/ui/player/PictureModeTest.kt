/*
 * Three next() calls from FIT return to FIT. For the arguments 1920, 1080, 1440 and 1080, the
 * sizes run 1440x1080, 1920x1440, then 1800x1350.
 */
package app.zaldebex.player.ui.player

import org.junit.Assert.assertEquals
import org.junit.Test

class PictureModeTest {
    @Test
    fun modesCycleAndScaleThePicture() {
        var mode = SystemPictureMode.FIT
        val sizes = List(3) { systemPictureSize(1920, 1080, 1440, 1080, mode).also { mode = mode.next() } }
        assertEquals(listOf(1440 to 1080, 1920 to 1440, 1800 to 1350), sizes)
        assertEquals(SystemPictureMode.FIT, mode)
    }
}
