package com.evnelia.maker

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import com.evnelia.maker.Utils.FirebaseUtil
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import mediastore.MediaStoreProvider
import org.robolectric.Robolectric
import java.io.File

/** Test support: the media store stand-in and the tagged test song (40 s: quiet 10 s, loud 15 s, quiet 15 s). */
object TestSongs {

    const val TITLE = "Test Song"
    const val ARTIST = "Test Artist"
    const val ALBUM = "Test Album"
    const val DURATION = 40000

    fun registerMediaStore(): MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")

    /**
     * Copies the tagged MP3 to external storage under the given title and adds it to the media store.
     * Untagged, the copy lacks its ID3v2 tag (a 10-byte header and a syncsafe size), so recognition finds nothing.
     */
    fun addTaggedSong(context: Context, title: String = TITLE, artist: String = ARTIST, album: String? = ALBUM, tagged: Boolean = true): String {
        val file = File(Environment.getExternalStorageDirectory(), "Music/$title.mp3")
        file.parentFile!!.mkdirs()
        val bytes = TestSongs::class.java.getResourceAsStream("/tagged.mp3")!!.use { it.readBytes() }
        val start = if (tagged) 0 else 10 + (6..9).fold(0) { n, i -> (n shl 7) or bytes[i].toInt() }
        file.writeBytes(bytes.copyOfRange(start, bytes.size))
        addSong(context, title, artist, album, file.path, DURATION)
        return file.path
    }

    fun addSong(context: Context, title: String, artist: String, album: String?, path: String, duration: Int) {
        context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DATA, path)
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.ARTIST, artist)
            put(MediaStore.Audio.Media.ALBUM, album)
            put(MediaStore.Audio.Media.DURATION, duration)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.SIZE, File(path).length())
        })
    }

    /** What the Firebase database stand-in holds under the app's music data at keys ("artist/album/title/..."). */
    fun snapshotAt(keys: String): DataSnapshot {
        var snapshot: DataSnapshot? = null
        FirebaseUtil.GetMusicDataRef().child(keys).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) { snapshot = dataSnapshot }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        return snapshot!!
    }
}
