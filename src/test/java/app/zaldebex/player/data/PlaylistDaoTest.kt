/*
 * Exercises PlaylistDao against an in-memory Room database: playlist lookup by host, user and
 * password, favourite toggling, hidden categories by type, and cached category ordering, all on
 * one playlist id. Main-thread queries are allowed so the suspend and Flow calls can run under
 * runBlocking on the test thread.
 */
package app.zaldebex.player.data

import androidx.room.Room
import app.zaldebex.player.data.local.CategoryEntity
import app.zaldebex.player.data.local.FavoriteChannel
import app.zaldebex.player.data.local.HiddenCategory
import app.zaldebex.player.data.local.Playlist
import app.zaldebex.player.data.local.PlaylistDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistDaoTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own database, which close()
     * shuts afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PlaylistDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.playlistDao()

    @After
    fun close() = db.close()

    @Test
    fun playlistByCredentialsFavouritesHiddenAndOrder() = runBlocking {
        // insertPlaylist returns the new row id as a Long, which is narrowed here to compare with
        // Playlist.id.
        val id = dao.insertPlaylist(Playlist(name = "P", host = "http://h:8080", user = "u", pass = "p")).toInt()
        assertEquals(id, dao.getPlaylistByCredentials("http://h:8080", "u", "p")?.id)
        assertNull(dao.getPlaylistByCredentials("http://h:8080", "u", "x"))

        val fav = FavoriteChannel(101, id, "TF1", null, "10")
        // toggleChannelFavorite returns true when it adds the row and false when it removes it, so
        // the second call leaves no favourite.
        assertTrue(dao.toggleChannelFavorite(fav))
        assertEquals(listOf(fav), dao.getFavorites(id).first())
        assertFalse(dao.toggleChannelFavorite(fav))
        assertFalse(dao.isFavoriteNow(101, id))

        dao.insertHiddenCategories(listOf(HiddenCategory("19", id, "live"), HiddenCategory("22", id, "vod")))
        // Only the vod row is deleted; the live row "19" stays.
        dao.deleteAllHiddenByType(id, "vod")
        assertEquals(listOf("19"), dao.getHiddenCategories(id).first().map { it.categoryId })

        dao.replaceCachedCategories(id, "live", listOf(
            CategoryEntity("10", id, "live", "Généralistes", 0, 0),
            CategoryEntity("11", id, "live", "Sport", 0, 1),
        ))
        // Moving "10" to order 5 puts it after "11" at order 1, so the cached list comes back
        // sorted by displayOrder as 11, 10.
        dao.updateCategoryOrder("10", id, "live", 5)
        assertEquals(listOf("11", "10"), dao.getCachedCategories(id, "live").first().map { it.categoryId })
    }
}
