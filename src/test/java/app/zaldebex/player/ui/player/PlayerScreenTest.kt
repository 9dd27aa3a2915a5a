/*
 * Tests PlayerScreen with a live channel list, and tests SeekKeyHandler on its own. The first test
 * renders two channels in group "Infos", sends channel-up and centre keys, and expects a single
 * zap to 1. The second feeds key events to seek handlers and checks the targets they emit.
 */
package app.zaldebex.player.ui.player

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
                { zapped += it; "http://127.0.0.1:9/live/u/p/$it.ts" }, listOf(1, 2), { -1 },
                { zapped += 1; "http://127.0.0.1:9/live/u/p/1.ts" }, { null }, { null }, {}, {},
            )
        }
        // Each idle() advances the main looper clock 50 times by 16 ms, with short real sleeps
        // between, so timers and animations can run.
        fun idle() = repeat(50) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        idle()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        idle()
        // Exactly one zap, with value 1, must reach the callbacks.
        assertEquals(listOf(1), zapped)
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Infos", "Canal A", "Canal B", "Journal")))
    }

    @Test
    fun seekKeysStepFromThePositionWithinTheFilm() {
        val targets = mutableListOf<Long>()
        // The platform KeyEvent takes downTime 0 and eventTime heldMs, so heldMs is how long the
        // key has been held; repeat is its repeat count.
        fun key(code: Int, repeat: Int = 0, heldMs: Long = 0L) =
            androidx.compose.ui.input.key.KeyEvent(KeyEvent(0L, heldMs, KeyEvent.ACTION_DOWN, code, repeat))
        val half = SeekKeyHandler(600_000L, { targets += it }, 0.5f)
        // At 0.5 of a 600,000 ms film the position is 300,000, and a single right press targets
        // 305,000.
        assertTrue(half(key(KeyEvent.KEYCODE_DPAD_RIGHT)))
        // Held: only every third repeat seeks, in steps that grow with the hold.
        assertTrue(half(key(KeyEvent.KEYCODE_MEDIA_REWIND, repeat = 1, heldMs = 500L)))
        // Held for 7 seconds at repeat 3, left steps back to 270,000, which is 30,000 before the
        // same 300,000.
        half(key(KeyEvent.KEYCODE_DPAD_LEFT, repeat = 3, heldMs = 7_000L))
        // At 0.99 the position is 594,000, and a 30,000 step would pass the end, so the expected
        // target stops at 600,000.
        SeekKeyHandler(600_000L, { targets += it }, 0.99f)(key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, repeat = 3, heldMs = 7_000L))
        // Without a known duration the keys are left to the screen.
        assertFalse(SeekKeyHandler(0L, { targets += it }, 0f)(key(KeyEvent.KEYCODE_DPAD_RIGHT)))
        // The repeat-1 rewind and the zero-duration press add nothing to the list.
        assertEquals(listOf(305_000L, 270_000L, 600_000L), targets)
    }
}
