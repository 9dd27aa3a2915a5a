package app.zaldebex.player.ui.player

/**
 * Seek granularity policy for the Android TV remote.
 *
 * Press once = ±5s seek. Hold = the skip progressively ramps
 * 1s → 5s → 10s → 30s by hold duration; only every third
 * auto-repeat triggers a seek, the others return 0.
 *
 * Pure: no UI dependency.
 */
internal fun remoteSeekStepMs(heldMillis: Long, repeatCount: Int): Long {
    // first press = canonical ±5s, fires instantly (no hold accrued yet)
    if (repeatCount == 0) return 5_000L
    // throttle auto-repeat: act on one in three
    if (repeatCount % 3 != 0) return 0L
    // Example: a hold of 2.5s at repeat 6 gives 5s; at repeat 7 it gives 0.
    return when {
        heldMillis < 1_000L -> 1_000L
        heldMillis < 3_000L -> 5_000L
        // Boundaries are exclusive, so exactly 6s held already yields 30s.
        heldMillis < 6_000L -> 10_000L
        else -> 30_000L
    }
}
