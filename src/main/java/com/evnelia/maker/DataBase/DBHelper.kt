package com.evnelia.maker.DataBase

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.MediaStore
import com.evnelia.maker.Models.MusicFile

/** The songs the user played, was suggested or chose as a tone: one row a song, keyed by its path. */
class DBHelper private constructor(private val context: Context) : SQLiteOpenHelper(context, "maker.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE ($MUSIC_COLUMN_path TEXT PRIMARY KEY, $MUSIC_COLUMN_title TEXT, " +
                "$MUSIC_COLUMN_Type TEXT, play_count INTEGER DEFAULT 0, selected INTEGER DEFAULT 0, " +
                "selected_date INTEGER, duration INTEGER, alerted INTEGER DEFAULT 0, alerted_date INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Adds the song's row when it has none. */
    private fun AddRow(path: String) =
        writableDatabase.execSQL("INSERT OR IGNORE INTO $TABLE ($MUSIC_COLUMN_path) VALUES (?)", arrayOf(path))

    private fun Update(path: String, values: ContentValues) {
        AddRow(path)
        writableDatabase.update(TABLE, values, "$MUSIC_COLUMN_path = ?", arrayOf(path))
    }

    fun MarkSongAsSelected(title: String, type: String, duration: Int, date: Long, path: String, selected: Boolean) =
        Update(path, ContentValues().apply {
            put(MUSIC_COLUMN_title, title); put(MUSIC_COLUMN_Type, type); put("duration", duration)
            put("selected_date", date); put("selected", selected)
        })

    /** The duration is the tone's, which only a choice sets. */
    fun MarkSongAsAlerted(title: String, type: String, duration: Int, date: Long, path: String, alerted: Boolean) =
        Update(path, ContentValues().apply {
            put(MUSIC_COLUMN_title, title); put(MUSIC_COLUMN_Type, type); put("alerted_date", date); put("alerted", alerted)
        })

    fun IncreasePlayCount(path: String) {
        AddRow(path)
        writableDatabase.execSQL("UPDATE $TABLE SET play_count = play_count + 1 WHERE $MUSIC_COLUMN_path = ?", arrayOf(path))
    }

    fun FilterMusicByDate(since: Long, type: String) = LatestChosen(since, type, "play_count DESC, ")

    /**
     * The song of that type chosen at or after since (seconds), ordered by first, then the latest
     * choice; its artist, album and duration (ms) come from the media store.
     */
    fun LatestChosen(since: Long, type: String, first: String = ""): MusicFile? {
        val song = readableDatabase.query(TABLE, arrayOf(MUSIC_COLUMN_path, MUSIC_COLUMN_title),
                "$MUSIC_COLUMN_Type = ? AND selected = 1 AND selected_date >= ?", arrayOf(type, since.toString()),
                null, null, first + "selected_date DESC", "1").use {
            if (!it.moveToFirst()) return null
            MusicFile(it.getString(1), it.getString(0), null, null, null, type)
        }
        context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION),
                MediaStore.Audio.Media.DATA + " = ?", arrayOf(song.musicPath), null)?.use {
            if (it.moveToFirst()) {
                song.artist = it.getString(0); song.album = it.getString(1); song.duration = it.getInt(2)
            }
        }
        return song
    }

    companion object {
        const val MUSIC_COLUMN_title = "title"
        const val MUSIC_COLUMN_path = "path"
        const val MUSIC_COLUMN_Type = "type"
        private const val TABLE = "music"

        private var instance: DBHelper? = null

        /** A new application context (a new test under Robolectric) gets a new helper. */
        @Synchronized
        fun getInstance(context: Context): DBHelper {
            if (instance?.context != context.applicationContext) instance = DBHelper(context.applicationContext)
            return instance!!
        }

        fun CloseCursor(cursor: Cursor?) {
            cursor?.close()
        }
    }
}
