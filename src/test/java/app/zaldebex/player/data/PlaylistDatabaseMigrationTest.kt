/*
 * Builds a version 3 playlist_database file by hand with raw SQL, then opens it through
 * PlaylistDatabase.getDatabase, so Room must run its migrations up to version 8. The assertions
 * check that the playlist and favourite rows written at version 3 survive. They also check that a
 * column the old schema lacks reads as null and that the stored version ends at 8. The static
 * INSTANCE is cleared before and after, so this test opens its own database and leaves none
 * behind.
 */
package app.zaldebex.player.data

import android.database.sqlite.SQLiteDatabase
import app.zaldebex.player.data.local.PlaylistDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlaylistDatabaseMigrationTest {
    @Test
    fun version3MigratesTo8KeepingRows() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // getDatabasePath only names the file; the parent folder is created so
        // openOrCreateDatabase can write there.
        val file = context.getDatabasePath("playlist_database").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v3 ->
            listOf(
                "CREATE TABLE playlists (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, host TEXT NOT NULL, username TEXT NOT NULL, password TEXT NOT NULL)",
                "CREATE TABLE favorites (streamId INTEGER NOT NULL, playlistId INTEGER NOT NULL, title TEXT NOT NULL, icon TEXT, categoryId TEXT, PRIMARY KEY(streamId, playlistId))",
                "CREATE TABLE epg_cache (streamId TEXT NOT NULL, playlistId INTEGER NOT NULL, title TEXT NOT NULL, description TEXT, startTimestamp INTEGER NOT NULL, endTimestamp INTEGER NOT NULL, startStr TEXT, stopStr TEXT, PRIMARY KEY(streamId))",
                "CREATE TABLE hidden_categories (categoryId TEXT NOT NULL, playlistId INTEGER NOT NULL, type TEXT NOT NULL, PRIMARY KEY(categoryId, playlistId, type))",
                "CREATE TABLE categories (categoryId TEXT NOT NULL, playlistId INTEGER NOT NULL, type TEXT NOT NULL, categoryName TEXT NOT NULL, parentId INTEGER NOT NULL, displayOrder INTEGER NOT NULL, PRIMARY KEY(categoryId, playlistId, type))",
                "INSERT INTO playlists (id, name, host, username, password) VALUES (7, 'Salon', 'http://h', 'u', 'p')",
                "INSERT INTO favorites VALUES (101, 7, 'TF1', NULL, '10')",
            ).forEach(v3::execSQL)
            // The user version of 3 tells Room where to start migrating, and use closes this
            // handle before Room opens the file.
            v3.version = 3
        }

        // The singleton may still hold the database of an earlier test in this JVM.
        ReflectionHelpers.setStaticField(PlaylistDatabase::class.java, "INSTANCE", null)
        val db = PlaylistDatabase.getDatabase(context)
        val dao = db.playlistDao()
        val playlist = dao.getPlaylistById(7)!!
        // The value inserted into the username column must come back as the playlist's user.
        assertEquals("Salon" to "u", playlist.name to playlist.user)
        // The version 3 table had no such column, so the migrated row must hold null.
        assertNull(playlist.liveStreamProxyBaseUrl)
        assertEquals(listOf(101), dao.getFavorites(7).first().map { it.streamId })
        assertEquals(8, db.openHelper.readableDatabase.version)
        db.close()
        // Cleared again after close, so no later test receives this closed database from the
        // singleton.
        ReflectionHelpers.setStaticField(PlaylistDatabase::class.java, "INSTANCE", null)
    }
}
