package app.zaldebex.player.ui.player

import androidx.compose.ui.input.key.KeyEvent

// Seek key handler of the player bar. Captures durationMs, onSeekConfirmed, progress.
internal class SeekKeyHandler(
    private val durationMs: Long,
    private val onSeekConfirmed: (Long) -> Unit,
    private val progress: Float,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(key: KeyEvent): Boolean =
        handleKey(key.nativeKeyEvent)

    // Left/rewind seek back, right/fast-forward seek forward; the step grows with how
    // long the key is held. Seek keys are consumed whenever the media has a duration.
    private fun handleKey(key: android.view.KeyEvent): Boolean {
        val direction = when (key.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> -1
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> 1
            android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> -1
            android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> 1
            else -> 0
        }
        // With no known duration, seek keys fall through unconsumed so other handlers can use
        // them.
        if (direction != 0 && durationMs > 0L) {
            if (key.action == android.view.KeyEvent.ACTION_DOWN) {
                // Key repeats and hold time feed the step, so holding a key seeks in larger jumps.
                val stepMs = remoteSeekStepMs(
                    heldMillis = key.eventTime - key.downTime,
                    repeatCount = key.repeatCount,
                )
                if (stepMs > 0L) {
                    // Position derives from progress; for example 0.5 of 600000 ms plus a 10000 ms
                    // step gives 310000.
                    val target = (progress * durationMs).toLong() + (direction * stepMs)
                    // Clamping keeps targets within 0..durationMs at either end.
                    onSeekConfirmed(target.coerceIn(0, durationMs))
                }
            }
            // Key-up events are consumed too, so a release never leaks to other handlers.
            return true
        }
        return false
    }
}
