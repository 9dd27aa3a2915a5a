/*
 * Turns a MediaPlayer error pair and the connection state into a French user message plus a retry
 * flag, and picks the wait before each retry. It also sizes a video inside a frame for the chosen
 * picture mode. All three functions are pure, so they can be called in any order and on any
 * thread.
 */
package app.zaldebex.player.ui.player

import android.media.MediaPlayer

/**
 * Checks run in order: being offline wins over any error code, and what == MEDIA_ERROR_SERVER_DIED wins over every
 * extra code. The Boolean marks whether the failure is worth retrying.
 */
internal fun systemPlaybackFailure(what: Int, extra: Int, online: Boolean): SystemPlaybackFailure =
    when {
        !online -> SystemPlaybackFailure("Réseau indisponible. En attente de connexion.", true)
        what == MediaPlayer.MEDIA_ERROR_SERVER_DIED -> SystemPlaybackFailure("Le service de décodage Android s'est arrêté.", true)
        extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> SystemPlaybackFailure("Format ou codec non pris en charge par cette box.", false)
        extra == MediaPlayer.MEDIA_ERROR_MALFORMED -> SystemPlaybackFailure("Flux mal formé ou incompatible avec le décodeur système.", false)
        extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT -> SystemPlaybackFailure("Le serveur ne répond pas dans le délai prévu.", true)
        extra == MediaPlayer.MEDIA_ERROR_IO -> SystemPlaybackFailure("Connexion au flux interrompue : réseau, serveur ou HTTPS. La cause TLS n'est pas confirmée.", true)
        else -> SystemPlaybackFailure("Erreur du lecteur système ($what/$extra).", true)
    }

/**
 * Attempt 0 waits 2 s and attempt 1 waits 4 s; every later attempt, and any negative one, waits 8
 * s.
 */
internal fun systemRetryDelay(attempt: Int): Long = when (attempt) {
    0 -> 2_000L
    1 -> 4_000L
    else -> 8_000L
}

internal fun systemPictureSize(frameWidth: Int, frameHeight: Int, videoWidth: Int, videoHeight: Int, mode: SystemPictureMode): Pair<Int, Int> {
    // If any dimension is zero or negative, no scaling is done and the frame size is returned,
    // with each side floored at 1.
    if (frameWidth <= 0 || frameHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
        return frameWidth.coerceAtLeast(1) to frameHeight.coerceAtLeast(1)
    }
    // For a 1920x1080 frame and a 640x480 video, fit is min(3.0, 2.25) = 2.25, giving 1440x1080.
    // FILL uses 3.0, giving 1920x1440, which spills past the frame. ZOOM uses 2.8125, giving
    // 1800x1350.
    val fit = minOf(frameWidth.toDouble() / videoWidth, frameHeight.toDouble() / videoHeight)
    val scale = when (mode) {
        SystemPictureMode.FIT -> fit
        SystemPictureMode.FILL -> maxOf(frameWidth.toDouble() / videoWidth, frameHeight.toDouble() / videoHeight)
        SystemPictureMode.ZOOM -> fit * 1.25
    }
    // toInt truncates, so each side can end up to one pixel below the exact product.
    return (videoWidth * scale).toInt().coerceAtLeast(1) to
        (videoHeight * scale).toInt().coerceAtLeast(1)
}
