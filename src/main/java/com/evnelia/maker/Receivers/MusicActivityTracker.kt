/*
 * Counts a play when a broadcast names a track. The title is matched exactly against MediaStore's
 * external audio, and only a single match has its file path's play count raised in DBHelper. query
 * wraps the content resolver and returns null when there is no resolver or the provider rejects
 * the query.
 */
package com.evnelia.maker.Receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import com.evnelia.maker.DataBase.DBHelper

class MusicActivityTracker : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val track = intent.getStringExtra("track")
        val dbHelper = DBHelper.getInstance(context)
        if (track != null) {
            // Doubles single quotes so the title fits inside the quoted selection literal; for
            // example, Don't becomes Don''t.
            val escapedTitle = track.replace("'".toRegex(), "''")
            val projection = arrayOf(MediaStore.Audio.AudioColumns.DATA)
            var musiccursor: Cursor? = null
            try {
                    val selection = "title='$escapedTitle'"
                    musiccursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, null,
                            null, 0)

                val NumSongs = musiccursor?.count ?: 0
                // Zero matches, or several files sharing the title, leave the count unchanged.
                if (NumSongs == 1) {
                    musiccursor!!.moveToNext()
                    val songPath = musiccursor.getString(0)
                    dbHelper.IncreasePlayCount(songPath)
                }
            } finally {
                musiccursor?.close()
            }
        }
    }

    fun query(context: Context, uri: Uri,
              projection: Array<String>, selection: String,
              selectionArgs: Array<String>?, sortOrder: String?, limit: Int): Cursor? {
        try {
            val resolver = context.contentResolver ?: return null
            var uri = uri
            // A limit of 0 or less adds nothing; a limit of 5 appends limit=5 to the URI.
            if (limit > 0) {
                uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build()
            }
            return resolver.query(uri, projection, selection,
                    selectionArgs, sortOrder)
        } catch (e: UnsupportedOperationException) {
            return null
        }

    }
}
