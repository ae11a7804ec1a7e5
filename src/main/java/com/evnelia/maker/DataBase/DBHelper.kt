package com.evnelia.maker.DataBase

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.evnelia.maker.Models.MusicFile

// SKELETON: compiles only; its issue writes it for real
class DBHelper private constructor(context: Context) : SQLiteOpenHelper(context, "maker.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun MarkSongAsSelected(title: String, type: String, duration: Int, date: Long, path: String, selected: Boolean) {}

    fun MarkSongAsAlerted(title: String, type: String, duration: Int, date: Long, path: String, alerted: Boolean) {}

    fun IncreasePlayCount(path: String) {}

    fun FilterMusicByDate(since: Long, type: String): MusicFile? = null

    companion object {
        const val MUSIC_COLUMN_title = "title"
        const val MUSIC_COLUMN_path = "path"
        const val MUSIC_COLUMN_Type = "type"

        private var instance: DBHelper? = null

        @Synchronized
        fun getInstance(context: Context): DBHelper {
            if (instance == null) instance = DBHelper(context.applicationContext)
            return instance!!
        }

        fun CloseCursor(cursor: Cursor?) {
            cursor?.close()
        }
    }
}
