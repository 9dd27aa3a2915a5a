package app.zaldebex.player.ui.player

import android.content.Context
import android.media.MediaPlayer

import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import app.zaldebex.player.utils.ZaldebexEdition
import app.zaldebex.player.utils.withLegacyZaldebexTrust

import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * Réglages de lecture propres à l'édition ZaldeBex 5. Chaque réglage est sans effet
 * hors de cette édition.
 */
@UnstableApi
object Legacy5Playback {

    /**
     * Each method checks this first, so outside legacy5 it does nothing or returns its input, null
     * or false.
     */
    val enabled: Boolean get() = ZaldebexEdition.isLegacy5

    /** Temps max accordé à la préparation du pipeline système. */
    val systemPrepareTimeoutMs: Long get() = if (enabled) 12_000L else 20_000L

    /** Temps accordé au pipeline système pour livrer une première image. */
    val systemFirstFrameTimeoutMs: Long get() = if (enabled) 15_000L else 25_000L

    /**
     * Fabrique HTTP OkHttp (délais de 15 s, redirections suivies, confiance TLS legacy) ;
     * null hors legacy5.
     */
    fun httpDataSourceFactory(context: Context): DataSource.Factory? {
        if (!enabled) return null
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .withLegacyZaldebexTrust(context.applicationContext)
            .build()
        return OkHttpDataSource.Factory(client).setUserAgent("ZaldeBex-Android")
    }

    /**
     * Renderers sans extension pour la vidéo, avec le sélecteur de décodeurs filtré ;
     * null hors legacy5.
     */
    fun renderersFactory(context: Context): DefaultRenderersFactory? {
        if (!enabled) return null
        // Overrides only the video renderers; audio and other renderers keep the extension mode
        // passed in.
        return object : DefaultRenderersFactory(context) {
            override fun buildVideoRenderers(
                context: Context,
                extensionRendererMode: Int,
                mediaCodecSelector: MediaCodecSelector,
                enableDecoderFallback: Boolean,
                eventHandler: android.os.Handler,
                eventListener: androidx.media3.exoplayer.video.VideoRendererEventListener,
                allowedVideoJoiningTimeMs: Long,
                out: java.util.ArrayList<androidx.media3.exoplayer.Renderer>
            ) {
                super.buildVideoRenderers(
                    context,
                    // Aucun renderer d'extension pour la vidéo : décodeurs MediaCodec seuls.
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF,
                    mediaCodecSelector,
                    enableDecoderFallback,
                    eventHandler,
                    eventListener,
                    allowedVideoJoiningTimeMs,
                    out
                )
            }
        }
            .setMediaCodecSelector(codecSelector)
    }

    /**
     * Sélecteur de décodeurs : aucun décodeur pour les mimes audio MPEG bloqués, le
     * sélecteur par défaut pour tout le reste.
     */
    private val codecSelector = MediaCodecSelector { mime, secure, tunneling ->
        if (mime in PLATFORM_BLOCKED_AUDIO) {
            // PLATFORM_BLOCKED_AUDIO is declared below but read only when the lambda runs, after
            // the object is initialised. Matching is exact and case-sensitive, and an empty list
            // leaves these mimes with no MediaCodec decoder.
            emptyList()
        } else {
            MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling)
        }
    }

    /** Mimes audio MPEG écartés par le sélecteur de décodeurs. */
    private val PLATFORM_BLOCKED_AUDIO = setOf("audio/mpeg", "audio/mpeg-L1", "audio/mpeg-L2")

    /** Aperçu muet : désactive les pistes audio. */
    fun mutePreview(player: ExoPlayer) {
        if (!enabled) return
        // Rebuilds from the current parameters so other track settings are kept; audio is only
        // ever disabled here, never re-enabled.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
            .build()
    }

    /**
     * Message à afficher pour un échec de décodage (codes 4000 à 4999) ; null sinon ou
     * hors legacy5.
     */
    fun decoderFailureMessage(error: PlaybackException): String? {
        if (!enabled) return null
        // Media3 groups decoder failures in the 4xxx error codes, for example 4001 for a decoder
        // init failure.
        return when (error.errorCode) {
            in 4000..4999 -> "Cette chaîne utilise un format vidéo que cette box ne sait pas décoder (flux RAW 4:2:2, 10 bits ou MPEG-2). Choisissez une autre version de la chaîne."
            else -> null
        }
    }

    /**
     * Préfère H.264 et plafonne la vidéo à 1920x1080, en autorisant le dépassement si
     * aucune piste ne respecte ces limites.
     */
    fun applyTrackPreferences(builder: DefaultTrackSelector.Parameters.Builder) {
        if (!enabled) return
        // H.264 is a preference, not a restriction; other video mimes stay selectable.
        builder.setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264)
        builder.setMaxVideoSize(1920, 1080)
        // Without this, a stream whose video tracks all exceed 1920x1080 would get no video track
        // selected.
        builder.setExceedVideoConstraintsIfNecessary(true)
    }

    /**
     * Plafonne les durées de buffer min (8 s) et max (20 s), les deux autres restent
     * inchangées. Renvoie les durées inchangées hors legacy5.
     */
    fun adjustBuffer(durations: IntArray): IntArray {
        if (!enabled) return durations
        // durations needs at least four entries. Example: [50000, 50000, 2500, 5000] becomes
        // [8000, 20000, 2500, 5000].
        return intArrayOf(durations[0].coerceAtMost(8_000), durations[1].coerceAtMost(20_000), durations[2], durations[3])
    }

    /** Limite la taille cible du buffer à 32 Mio. */
    fun applyBufferBytes(builder: DefaultLoadControl.Builder) {
        if (!enabled) return
        // 32 * 1024 * 1024 = 33,554,432 bytes.
        builder.setTargetBufferBytes(32 * 1024 * 1024)
    }

    /**
     * Vrai si des pistes audio avec un mime sont annoncées mais qu'aucune n'a de décodeur
     * sur l'appareil.
     */
    fun hasUndecodableAudio(tracks: List<SystemTrack>): Boolean {
        if (!enabled) return false
        // Tracks with a blank mime are ignored; if none remain, the answer is false.
        val audioMimes = tracks.filter { it.type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && it.mime.isNotBlank() }
        if (audioMimes.isEmpty()) return false
        // hasDecoder answers true on error, so a failed codec query never reports the audio as
        // undecodable.
        return audioMimes.none { hasDecoder(it.mime) }
    }

    /**
     * Un décodeur (hors encodeurs) existe pour ce mime. En cas d'erreur de lecture de
     * MediaCodecList, on répond vrai.
     */
    private fun hasDecoder(mime: String): Boolean = runCatching {
        // ALL_CODECS lists every codec, not only those for regular playback; the mime match
        // ignores case.
        android.media.MediaCodecList(android.media.MediaCodecList.ALL_CODECS)
            .codecInfos
            .any { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } }
    }.getOrDefault(true)
}

const val LONG_CONFIRM_MS = 600L
