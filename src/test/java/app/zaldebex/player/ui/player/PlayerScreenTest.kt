package app.zaldebex.player.ui.player

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @Test
    fun liveListShowsChannelsAndChannelKeysZap() {
        val zapped = mutableListOf<Int>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            PlayerScreen(
                "http://127.0.0.1:9/live/u/p/1.ts", true, "", "", "", 0L, "Canal A", { _, _ -> }, { false }, { it }, { it },
                emptyList(), { listOf("Canal A", "Canal B").getOrNull(it) }, listOf("Canal A", "Canal B"), listOf("Journal", null),
                listOf(false, true), listOf(Category("3", "Infos", 0)), "3", false, 1f, 0, false, { null }, {},
                { zapped += it; "http://127.0.0.1:9/live/u/p/$it.ts" }, {},
            )
        }
        fun idle() = repeat(50) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        idle()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        idle()
        assertEquals(listOf(1), zapped)
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Infos", "Canal A", "Canal B", "Journal")))
    }
}
