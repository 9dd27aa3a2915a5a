/*
 * Drives UpdateManager against MakerServersStandIn with SDK_INT set to 25. One test takes the
 * offered release through download, hash check and install intent. The other gives a release whose
 * hash does not match and expects an error, no intent and no kept file.
 */
package app.zaldebex.player.utils

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Looper
import app.zaldebex.stubs.MakerServersStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val servers = MakerServersStandIn()

    @Before
    fun setUp() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        servers.start()
    }

    @After
    fun tearDown() = servers.stop()

    /** Runs [block] off the main thread while the main looper serves its Dispatchers.Main steps. */
    private fun <T> idlingMain(block: suspend () -> T): T {
        // Under Robolectric this test thread is the main thread, so block runs on an IO thread
        // while this loop idles the main looper. Waiting here with runBlocking instead would leave
        // any Dispatchers.Main step in block unrun.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // job is complete, so await returns at once or rethrows the exception from block.
        return runBlocking { job.await() }
    }

    @Test
    fun newerReleaseIsOfferedAndItsVerifiedApkGoesToTheInstaller() {
        val manager = UpdateManager(context)
        val release = idlingMain { manager.checkForUpdates() }!!
        assertEquals(2L, release.versionCode)
        idlingMain { manager.downloadAndInstall(release) }
        assertNull(manager.updateError.value)
        val install = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(File(context.cacheDir, "update.apk").length() > 0)
        // last() is used because the update check comes first; the APK download must be the final
        // request.
        assertEquals("GET api.updates.example /v1/app-update/apk?edition=tv7", servers.requestedPaths.last())
    }

    @Test
    fun apkNotMatchingTheReleaseHashIsRejected() {
        val manager = UpdateManager(context)
        idlingMain { manager.downloadAndInstall(ZaldebexRelease(2, "1.1", "0".repeat(64))) }
        assertEquals("L’intégrité de la mise à jour n’a pas pu être vérifiée.", manager.updateError.value)
        assertNull(shadowOf(context).nextStartedActivity)
        assertTrue(!File(context.cacheDir, "update.apk").exists())
    }
}
