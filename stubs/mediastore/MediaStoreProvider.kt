/*
 * Stand-in for the Android media store (MediaStore's content provider, authority "media"), which
 * Robolectric lacks: the audio table in SQLite, for any volume. Tests and the start command
 * register it with Robolectric.setupContentProvider; a device has its own, so the app's manifest
 * does not declare it.
 */
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {

    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, " +
                        "mime_type TEXT, _size INTEGER, artist TEXT, album TEXT, duration INTEGER, composer TEXT, " +
                        "year INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, " +
                        "is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    /** A row's own uri (…/audio/media/<id>) narrows the selection to that row. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        val rowSelection = if (selection.isNullOrEmpty()) "_id = ?" else "($selection) AND _id = ?"
        return rowSelection to ((args ?: arrayOf()) + id.toString())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (where, args) = where(uri, selection, selectionArgs)
        return database.query("audio", projection, where, args, null, null, sortOrder, uri.getQueryParameter("limit"))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, database.insertOrThrow("audio", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        return database.update("audio", values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        return database.delete("audio", where, args)
    }

    /** A row's mime type (RingtoneManager asks for it), or the directory type. */
    override fun getType(uri: Uri): String? {
        if (uri.lastPathSegment?.toLongOrNull() == null) return "vnd.android.cursor.dir/audio"
        query(uri, arrayOf("mime_type"), null, null, null).use { return if (it.moveToFirst()) it.getString(0) else null }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        query(uri, arrayOf("_data"), null, null, null).use {
            if (!it.moveToFirst()) throw FileNotFoundException(uri.toString())
            return ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.parseMode(mode))
        }
    }
}
