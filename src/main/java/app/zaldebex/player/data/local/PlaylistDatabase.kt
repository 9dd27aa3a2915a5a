/*
 * Builds one shared Room database for the app that holds the playlist, favourite, guide and
 * category tables, and exposes PlaylistDao. getDatabase creates it lazily on first use and
 * registers upgrade steps that run in order from schema version 3 up to 8. Any upgrade that has no
 * registered path is handled by rebuilding the database.
 */
package app.zaldebex.player.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version without adding a matching Migration to addMigrations makes the fallback below
 * drop all stored data.
 */
@Database(
    entities = [
        Playlist::class,
        FavoriteChannel::class,
        FavoriteMedia::class,
        EpgCacheEntity::class,
        HiddenCategory::class,
        CategoryEntity::class
    ],
    version = 8
)
abstract class PlaylistDatabase : RoomDatabase() {
    /**
     * Room implements this accessor, and every query shown in PlaylistDao goes through it.
     */
    abstract fun playlistDao(): PlaylistDao

    companion object {
        @Volatile
        private var INSTANCE: PlaylistDatabase? = null

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The column is added as nullable with no default, so existing rows read it as
                // null.
                database.execSQL("ALTER TABLE playlists ADD COLUMN expiresAtMillis INTEGER")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE playlists ADD COLUMN managedPlaylistId TEXT")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP INDEX IF EXISTS playlists_managed_id_idx")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room checks the resulting table against the FavoriteMedia entity, so the column
                // names, types, nullability and the composite key here must stay in step with it.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS favorite_media (
                        contentId INTEGER NOT NULL,
                        playlistId INTEGER NOT NULL,
                        mediaType TEXT NOT NULL,
                        title TEXT NOT NULL,
                        imageUrl TEXT,
                        rating TEXT,
                        categoryId TEXT,
                        containerExtension TEXT,
                        PRIMARY KEY(contentId, playlistId, mediaType)
                    )"""
                )
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE playlists ADD COLUMN liveStreamProxyBaseUrl TEXT")
            }
        }

        fun getDatabase(context: Context): PlaylistDatabase {
            // Double-checked locking: the volatile read skips the lock once built; inside the lock
            // INSTANCE is read again, so a thread that waited takes the database already built.
            return INSTANCE ?: synchronized(this) {
                // The application context is used so the singleton does not keep a shorter-lived
                // context such as an Activity alive.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    PlaylistDatabase::class.java,
                    "playlist_database"
                )
                .addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8)
                .fallbackToDestructiveMigration()
                .build()
                // The value is published while the lock is still held, so any thread that enters
                // afterwards finds it.
                INSTANCE = instance
                instance
            }
        }
    }
}
