/*
 * Runs XtreamRepository against the panel started by PanelStandIn, whose start() returns the base
 * URL the repository calls. One pass checks login, categories, streams, EPG enrichment, film and
 * series details, and the short EPG. The panel is stopped after each test.
 */
package app.zaldebex.player.data

import app.zaldebex.player.data.repository.XtreamRepository
import app.zaldebex.stubs.PanelStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class XtreamRepositoryTest {
    private val panel = PanelStandIn()
    private val repo = XtreamRepository(panel.start())

    @After
    fun stop() = panel.stop()

    @Test
    fun catalogueFromPanel() = runBlocking {
        // A wrong password yields a response without userInfo rather than an exception.
        assertNull(repo.login("demo", "wrong").userInfo)
        val login = repo.login("demo", "demo")
        assertNotNull(login.userInfo?.expDate)
        assertEquals("Europe/Paris", login.serverInfo?.timezone)

        assertEquals("10", repo.getCategories("demo", "demo").first().categoryId)
        val sport = repo.getStreams("demo", "demo", "11")
        assertEquals(listOf(111, 112), sport.map { it.streamId })
        // The "FAV" category id returns an empty list.
        assertEquals(emptyList<Any>(), repo.getStreams("demo", "demo", "FAV"))
        // enrichWithEpg fills currentProgram on the stream objects it is given, so the asserts
        // read the same sport list; the second channel gets no programme.
        repo.enrichWithEpg("demo", "demo", sport)
        assertNotNull(sport[0].currentProgram?.title)
        assertNull(sport[1].currentProgram)

        val movie = repo.getVodInfo("demo", "demo", 201)
        assertEquals(201, movie.movieData?.streamId)
        assertTrue(!movie.info?.plot.isNullOrBlank())

        val series = repo.getSeriesInfo("demo", "demo", 301)
        val season = series.seasons!!.first().seasonNumber
        // Episodes are keyed by the season number as a string.
        assertEquals(1, series.episodes!![season.toString()]!!.first().episodeNum)

        val epg = repo.getShortEpg("demo", "demo", 101).epgListings!!
        assertTrue(epg.isNotEmpty() && epg.all { it.startTimestamp!!.toLong() > 0 })
    }
}
