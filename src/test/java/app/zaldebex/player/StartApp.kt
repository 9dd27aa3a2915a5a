/*
 * Runs the app for a person to look at rather than to assert anything. PanelStandIn starts on the
 * port from the panel.port property (8080 if unset) and MakerServersStandIn starts beside it. The
 * main looper then spins for settle.ms milliseconds (5000 if unset). Finally the screen's texts
 * and a PNG of the decor view are written out. Both servers are stopped in finally.
 */
package app.zaldebex.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import app.zaldebex.stubs.MakerServersStandIn
import app.zaldebex.stubs.PanelStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * The README's start command, not a test: it starts the stand-ins, launches MainActivity as the
 * TV7 device (API 25), lets it settle, prints what the screen shows and writes target/screen.png.
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartApp {
    @Test
    fun start() {
        val panel = PanelStandIn()
        val servers = MakerServersStandIn()
        val base = panel.start(Integer.getInteger("panel.port", 8080))
        servers.start()
        try {
            // SDK_INT is set before the activity is built, so MainActivity sees API 25 from
            // creation on; nothing restores it afterwards.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val settleUntil = System.currentTimeMillis() + java.lang.Long.getLong("settle.ms", 5_000L)
            // The loop idles the main looper in 16 ms steps until the settle time passes, whatever
            // the screen shows.
            while (System.currentTimeMillis() < settleUntil) {
                ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(16)
            }
            println("== Panel stand-in: $base (demo / demo); update and licence stand-ins on 127.0.0.1:443")
            println("== The screen shows:")
            screenTexts(activity).forEach { println("   $it") }
            val root = activity.window.decorView
            // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what lets
            // draw produce real pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // target/ is resolved against the working directory and created if missing.
            val png = File("target/screen.png").apply { parentFile.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Picture: ${png.absolutePath}")
        } finally {
            servers.stop()
            panel.stop()
        }
    }
}
