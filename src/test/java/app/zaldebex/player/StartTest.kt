/*
 * Checks what MainActivity shows at start for different values of Build.VERSION.SDK_INT, which the
 * tests overwrite by reflection. The value read when the test instance was built is written back
 * after every test, so a forced API level cannot leak into the next test.
 */
package app.zaldebex.player

import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val realSdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", realSdk)

    @Test
    fun otherAndroidVersionsGetOnlyTheEditionNotice() {
        // With SDK_INT left at the runner's value, the edition notice is expected at once, without
        // waiting.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(screenTexts(activity).contains("ZALDEBEX TV7 est réservé à Android 7."))
    }

    @Test
    fun newTv7UserIsSentFromSplashToActivation() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = waitForText(activity, "VÉRIFIER L’ACTIVATION")
        assertTrue(texts.toString(), texts.contains("Activer ZALDEBEX") && texts.contains("VÉRIFIER L’ACTIVATION"))
        // A new user gets neither a way to skip activation nor the home entry.
        assertTrue(texts.none { it == "CONTINUER SANS ACTIVATION" || it == "ACCUEIL" })
    }

    @Test
    fun secondBackWithinTwoSecondsQuits() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForText(activity, "VÉRIFIER L’ACTIVATION")
        // The first back press only shows the hint toast and leaves the activity running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Appuyez encore sur Retour pour quitter", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Nothing waits between the presses, so the second one falls within the two-second window
        // and finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
