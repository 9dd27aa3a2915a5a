package app.zaldebex.player

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.ui.settings.clickText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/**
 * A film with saved progress is offered in "Continuer à regarder" and plays on from where it was left (J37, J22);
 * in the player the green key changes the picture mode and the audio track key opens the track dialog (J38).
 */
class FilmResumeRouteTest : SignedInHome() {
    @Test
    fun savedFilmResumesAtItsPositionAndItsKeysChangePictureAndTracks() {
        val film = "${model.host}/movie/demo/demo/201.mp4"
        model.setPlayerEngine(AppSettings.ENGINE_EXO)
        model.saveWatchProgress(film, 120_000L, 600_000L, "Mission Extrême FHD", null)
        waitUntil { model.playerEngine.value == AppSettings.ENGINE_EXO && model.watchHistory.value.any { it.url == film } }
        clickText(activity.window.decorView, "Continuer à regarder")
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "REGARDER")
        waitUntil { nav.currentDestination?.route?.startsWith("player") == true }
        var player: PlayerView? = null
        fun find(view: View) {
            if (view is PlayerView) player = view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
        }
        waitUntil { find(activity.window.decorView); player?.player != null && "/movie/demo/demo/201.mp4" in panel.requestedPaths }
        assertTrue(panel.requestedPaths.toString(), "/movie/demo/demo/201.mp4" in panel.requestedPaths)
        assertEquals(120_000L, player!!.player!!.currentPosition)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN))
        waitUntil { player!!.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM }
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, player!!.resizeMode)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK))
        assertTrue(waitForText(activity, "Pistes audio").containsAll(listOf("Pistes audio", "Fermer")))
    }
}

/** An episode chosen in its series is played: the player asks the panel for its stream (J37); once seen it is marked (J36). */
class EpisodeRouteTest : SignedInHome() {
    @Test
    fun chosenEpisodeIsPlayed() {
        model.setPlayerEngine(AppSettings.ENGINE_EXO)
        model.fetchSeries("30")
        waitUntil { model.playerEngine.value == AppSettings.ENGINE_EXO && model.seriesList.isNotEmpty() }
        model.fetchSeriesDetail(model.seriesList.first())
        nav.navigate("series_detail")
        waitForText(activity, "AJOUTER AUX FAVORIS")
        relayout(activity)
        clickText(activity.window.decorView, "E1: La Maison du Lac - S01E01 - L'héritage")
        waitUntil { "/series/demo/demo/3011.mkv" in panel.requestedPaths }
        assertTrue(nav.currentDestination?.route.orEmpty().startsWith("player"))
        assertTrue(panel.requestedPaths.toString(), "/series/demo/demo/3011.mkv" in panel.requestedPaths)
        // Watched to its end, the episode is saved at position 0 and shows VU in its series (J36).
        model.saveWatchProgress("${model.host}/series/demo/demo/3011.mkv", 590_000L, 600_000L)
        waitUntil { model.watchHistory.value.any { it.url.endsWith("/3011.mkv") } }
        nav.popBackStack()
        relayout(activity)
        waitUntil { "VU" in screenTexts(activity) }
        assertTrue(screenTexts(activity).toString(), "VU" in screenTexts(activity))
    }
}
