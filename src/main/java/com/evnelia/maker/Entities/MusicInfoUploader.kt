/*
 * Records one use of a cut of a song in a Firebase Realtime Database tree keyed by artist, album
 * and title, where the counter lives at cuts/<song duration>/<start point>. Constructing an
 * instance starts the work. If the KEY_REC_CHECK preference is on, RecThread sends the file to
 * ACRCloudRecognizer and writes the returned track metadata. Otherwise the MediaStore row for the
 * file's path and title supplies the names. The MediaStore path also checks the connection and,
 * when offline, stores the song fields in SharedPref and schedules MusicInfoJob. All names pass
 * through UpdateTextChars before they become path keys.
 */
package com.evnelia.maker.Entities

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import android.util.Log
import com.acrcloud.utils.ACRCloudRecognizer
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.UILapplication
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.FirebaseUtil
import com.evnelia.maker.Utils.SharedPref
import java.io.IOException

/**
 * context, mTitle and mFilePath are later dereferenced with !!, so a null in any of them throws
 * once it is used. startpoint is converted at once, so a null startpoint throws during
 * construction.
 */
class MusicInfoUploader(internal var context: Context?,
                        internal var mTitle: String?,
                        internal var mFilePath: String?,
                        internal var mSongDuration: Int?,
                        startpoint: Double?,
                        internal var endpoint: Double?,
                        internal var Songtype: String?)
{
    /**
     * Duration through MusicComposer are overwritten for each matching MediaStore row.
     * SaveDataForRetry reads whatever values the last row left behind.
     */
    internal var Duration: Int = 0
    internal var SIZE: Int = 0
    internal var ALBUM: String? = null
    internal var ARTIST: String? = null
    internal var MusicTitle: String? = null
    internal var TAG: String = "MusicInfoUploader"
    internal var MusicYear: Int = 0
    internal var MusicComposer: String? = null
    /**
     * Truncated toward zero: 12.7 becomes 12. This Int is the key under cuts, and SaveDataForRetry
     * also stores it.
     */
    internal var startpoint: Int = startpoint!!.toInt()
    internal var sharedPref  : SharedPref =SharedPref(context)


    /**
     * The constructor itself triggers the upload, so the caller gets no separate start call and no
     * result.
     */
    init
    {
        CheckRecRemoteConfigs()
    }

    private fun  CheckRecRemoteConfigs()
    {
        // Defaults to true when the key was never saved, so recognition is tried first.
        val mRecToggle = sharedPref.LoadBoolean(Constants.KEY_REC_CHECK,true)
        if (mRecToggle)
        {
            // Recognition and every write that follows run on the new thread. The else branch runs
            // the MediaStore query on the thread that constructed the object.
            RecThread().start()
        }
        else
        {
            getDataFromMediaStoreDB(mFilePath!!,mTitle!!)
        }
    }


    inner class RecThread :Thread()
    {
        override fun run()
        {
            // The recognizer is built from the application's config map on each run.
            var config : HashMap<String, Any?> = UILapplication.GetAcrcloudConfigurations(context!!)
            var re:ACRCloudRecognizer = ACRCloudRecognizer(config)
            // Returns the service's JSON response as text. Every branch below reads this string.
            var result = re.recognizeByFile(mFilePath, 80)

            try
            {
                // These two markers send the song to the MediaStore path. Parsing below still runs
                // on the same text, and a response without metadata.music gives an empty element
                // iterator, so it writes nothing more.
                if (result.toString().contains("No result"))
                {
                    getDataFromMediaStoreDB(mFilePath!!,mTitle!!)
                }
                else if(result.toString().contains("Http Error"))
                {
                    getDataFromMediaStoreDB(mFilePath!!,mTitle!!)
                }
            }
            catch (ec: Exception)
            {
                ec.printStackTrace()
                getDataFromMediaStoreDB(mFilePath!!,mTitle!!)
            }

            var mapper:ObjectMapper = ObjectMapper()

            try
            {
                // Jackson's path() never returns null. A missing key yields a missing node whose
                // elements() is empty, whose textValue() is null and whose intValue() is 0. For
                // example, an absent play_offset_ms is stored as 0.
                val jsonMusicNode = mapper.readTree(result).path("metadata").path("music")
                val it = jsonMusicNode.elements()

                while (it.hasNext()) {
                    val music = it.next()

                    var titleNode = music.path("title")
                    var labelNode = music.path("label")
                    var durationNode = music.path("duration_ms") //acr
                    var releaseNode = music.path("release_date")
                    var idIsrcNode = music.path("external_ids").path("isrc")
                    var idUpcNode = music.path("external_ids").path("upc")
                    var idAcridNode = music.path("acrid")
                    var playOffsetNode = music.path("play_offset_ms")
                    var scoreNode = music.path("score")
                    var albumNode = music.path("album").path("name")
                    var artists = arrayListOf<String>()
                    val ACRartists  = music.path("artists")
                    val artistNodes = ACRartists.elements()
                    // Title and album become path keys. If either is absent, the MediaStore names
                    // are used instead, as the suggestion service does for such a result.
                    val title = UpdateTextChars(titleNode.textValue())
                    val Album =UpdateTextChars(albumNode.textValue())
                    if (title == null || Album == null)
                    {
                        getDataFromMediaStoreDB(mFilePath!!,mTitle!!)
                        break
                    }

                    // The full record is written once per artist under that artist's key. A track
                    // with two artists is therefore stored in two separate subtrees.
                    while (artistNodes.hasNext())
                    {
                        var artist = artistNodes.next()
                        artists.add(artist.path("name").toString())

                        // toString() gives the JSON text of the name, quotes included, such as
                        // "\"Adele\"". UpdateTextChars strips the double quotes, so the key
                        // becomes Adele.
                        val Artist = UpdateTextChars(artist.path("name").toString())



                        // Each external_metadata provider is optional, and its fields are written
                        // only when has() finds that provider's key.
                        if (music.path("external_metadata").has("deezer"))
                        {
                            var deezerAlbumNode = music.path("external_metadata").path("deezer").path("album").path("name")
                            var deezerIdNode = music.path("external_metadata").path("deezer").path("album").path("id")
                            var deezerTrackNameNode = music.path("external_metadata").path("deezer").path("track").path("name")
                            var deezerTrackIdNode = music.path("external_metadata").path("deezer").path("track").path("id")

                            // The !! calls do not throw here, because UpdateTextChars returns
                            // non-null for non-null input and the null title and album cases broke
                            // out of the loop above.
                            FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("deezer_id").setValue(deezerIdNode.textValue())
                            FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("deezer_album").setValue(deezerAlbumNode.textValue())
                            FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("deezer_track").setValue(deezerTrackNameNode.textValue())
                            FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("deezer_track_id").setValue(deezerTrackIdNode.textValue())

                        }
                        if (music.path("external_metadata").has("spotify"))
                        {
                            var spotifyAlbumNode = music.path("external_metadata").path("spotify").path("album").path("name")
                            var spotifyIdNode = music.path("external_metadata").path("spotify").path("album").path("id")
                            var spotifyTrackNameNode = music.path("external_metadata").path("spotify").path("track").path("name")
                            var spotifyTrackIdNode = music.path("external_metadata").path("spotify").path("track").path("id")

                            FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("spotify_track_id").setValue(spotifyTrackIdNode.textValue())
                            FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("spotify_track_name").setValue(spotifyTrackNameNode.textValue())
                            FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("spotify_id").setValue(spotifyIdNode.textValue())
                            FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("spotify_album").setValue(spotifyAlbumNode.textValue())
                        }
                        if (music.path("external_metadata").has("youtube"))
                        {
                            var  youTubeIdNode =  music.path("external_metadata").path("youtube").path("vid")

                            FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("youtube_id").setValue(youTubeIdNode.textValue())
                        }
                        // These fields are written for every artist whether or not any provider
                        // section exists. Missing text fields go in as null and missing numbers go
                        // in as 0.
                        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("label").setValue(labelNode.textValue())
                        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("default_duration").setValue(durationNode.intValue())
                        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("release_date").setValue(releaseNode.textValue())
                        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("id_isrc").setValue(idIsrcNode.textValue())
                        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("id_upc").setValue(idUpcNode.textValue())
                        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("id_acrid").setValue(idAcridNode.textValue())
                        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("play_offset").setValue(playOffsetNode.intValue())
                        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("score").setValue(scoreNode.intValue())
                        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("album").setValue(Album)
                        // For mSongDuration 30 and startpoint 12, the counter sits at cuts/30/12.
                        // It is read once and then written as count + 1, or as 1 when absent.
                        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("cuts").child(mSongDuration.toString()).child(startpoint.toString()).addListenerForSingleValueEvent(object: ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot)
                            {
                                if (dataSnapshot.exists())
                                {

                                    // The Realtime Database returns integer values as Long, so the
                                    // cast holds only for a counter stored as a whole number.
                                    var myCount = dataSnapshot.value as Long
                                    // The FailRetry preference is cleared once the server has
                                    // answered this read.
                                    sharedPref.RemoveValue("FailRetry")
                                    FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("cuts").child(mSongDuration.toString()).child(startpoint.toString()).setValue(myCount + 1)
                                }
                                else
                                {
                                    sharedPref.RemoveValue("FailRetry")
                                    FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("cuts").child(mSongDuration.toString()).child(startpoint.toString()).setValue(1)
                                }
                            }

                            // On cancellation the counter is left unchanged.
                            override fun onCancelled(databaseError: DatabaseError) {}
                        })

                    }

                }
            } catch (e: IOException)
            {
                e.printStackTrace()
            }
        }
    }


    /**
     * Both the path and the title must match the row, so a file whose MediaStore title differs
     * from Title yields no rows and writes nothing.
     */
    fun getDataFromMediaStoreDB(mfilePath: String, Title: String)
    {
        val selection = (MediaStore.Audio.Media.DATA + " = ?" + " AND " + MediaStore.Audio.Media.TITLE + " = ? ")
        val selectionArgs = arrayOf(mfilePath, Title)
        var cursor: Cursor? = null
        // The column order fixes the indexes read below: 1 is title, 3 is size, 4 is artist, 5 is
        // album, 6 is duration, 7 is composer and 8 is year.
        val columns = arrayOf(MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.YEAR)

        try {
            cursor = context!!.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns,
                    selection,
                    selectionArgs,
                    null)

            // query() may return null, for example when the provider is unavailable. In that case
            // nothing is written and nothing is logged.
            if (cursor != null)
            {
                val size = cursor.count
                if (size > 0)
                {
                    while (cursor.moveToNext())
                    {

                        // MediaStore reports the duration in milliseconds, and it is stored as
                        // default_duration.
                        Duration = cursor.getInt(6)
                        SIZE =  cursor.getInt(3)

                        MusicTitle = UpdateTextChars(cursor.getString(1))
                        ARTIST =UpdateTextChars(cursor.getString(4))
                        ALBUM =UpdateTextChars(cursor.getString (5))
                        MusicYear = cursor.getInt (8)
                        MusicComposer = cursor.getString (7)
                        // A row without an artist or album has no path to write under.
                        if (ARTIST == null || ALBUM == null) continue

                        // MusicTitle!! holds because the row matched a non-null Title. Here
                        // release_date is the numeric year, while RecThread stores the service's
                        // date text.
                        FirebaseUtil.GetMusicDataRef().child(ARTIST!!).child(ALBUM!!).child(MusicTitle!!).child("release_date").setValue(MusicYear)
                        FirebaseUtil.GetMusicDataRef().child(ARTIST!!).child(ALBUM!!).child(MusicTitle!!).child("default_duration").setValue(Duration)

                        // The same read-once-then-write counter scheme is used as in RecThread,
                        // under the MediaStore names.
                        FirebaseUtil.GetMusicDataRef().child(ARTIST!!).child(ALBUM!!).child(MusicTitle!!).child("cuts").child(mSongDuration.toString()).child(startpoint.toString()).addListenerForSingleValueEvent(object: ValueEventListener
                        {
                            override fun onDataChange(dataSnapshot: DataSnapshot)
                            {
                                if (dataSnapshot.exists())
                                {
                                    var myCount = dataSnapshot.value as Long
                                    FirebaseUtil.GetMusicDataRef().child(ARTIST!!).child(ALBUM!!).child(MusicTitle!!).child("cuts").child(mSongDuration.toString()).child(startpoint.toString()).setValue(myCount + 1)
                                }
                                else
                                {
                                    FirebaseUtil.GetMusicDataRef().child(ARTIST!!).child(ALBUM!!).child(MusicTitle!!).child("cuts").child(mSongDuration.toString()).child(startpoint.toString()).setValue(1)
                                }
                            }

                            override fun onCancelled(databaseError: DatabaseError)
                            {

                            }
                        })

                        // This listener fires once with the current state and then removes
                        // itself, so a later disconnect doesn't save this upload's data again.
                        val connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected")
                        connectedRef.addValueEventListener(object : ValueEventListener
                        {

                            override fun onDataChange(snapshot: DataSnapshot)
                            {
                                // The snapshot holds true or false for the client's current link
                                // to the database.
                                val connected = snapshot.getValue(Boolean::class.java)!!
                                if (connected)
                                {
                                    sharedPref.RemoveValue("FailRetry")

                                }
                                else {
                                    // When offline, the song is queued for a later retry by
                                    // MusicInfoJob instead of being dropped.
                                    SaveDataForRetry()
                                }
                                connectedRef.removeEventListener(this)
                            }

                            override fun onCancelled(error: DatabaseError) {

                            }
                        })
                    }
                }
                else
                {
                    Log.d(TAG, "getDataFromMediaStoreDB size : 0")
                }
            }
        } finally
        {
            // The cursor is closed on both normal and exceptional exits, including when the query
            // returned nothing.
            DBHelper.CloseCursor(cursor)
        }
    }

   /**
    * ALBUM and ARTIST are saved after sanitising, but the title is saved as the raw mTitle. For
    * startpoint 12, the stored start point is "12.0", via formatDecimal giving "12.00" and then
    * the round trip through Double. The job is scheduled only after all seven values are saved.
    */
   fun SaveDataForRetry()
    {
        sharedPref.SaveInt(Constants.FIREBASE_MUISC_DURATION_NODE, Duration)
        sharedPref.SaveString(Constants.FIREBASE_MUISC_PATH_NODE, mFilePath)
        sharedPref.SaveString(Constants.FIREBASE_MUISC_ALBUM_NODE, ALBUM)
        sharedPref.SaveString(Constants.FIREBASE_MUISC_ARTIST_NODE, ARTIST)
        sharedPref.SaveString(Constants.FIREBASE_MUISC_TITLE_NODE,  mTitle)
        sharedPref.SaveString(Constants.FIREBASE_MUISC_START_POINT_NODE,formatDecimal(startpoint.toDouble()).toDouble().toString())
        sharedPref.SaveString(Constants.FIREBASE_MUISC_END_POINT_NODE,formatDecimal(endpoint!!).toDouble().toString())

       MusicInfoJob.scheduleTask()
    }
    /**
     * Rounds x to two decimals as text. For 45.678, xWhole is 45, and 100 × 0.678 + 0.5 = 68.3
     * gives 68, so the result is "45.68". For 3.04, the fraction 4 is padded to "3.04".
     */
    protected fun formatDecimal(x: Double): String
    {
        var xWhole = x.toInt()
        var xFrac = (100 * (x - xWhole) + 0.5).toInt()

        // When the fraction rounds up to 100, it carries into the whole part. For 9.999, 99.9 +
        // 0.5 gives 100, so xWhole becomes 10 and xFrac becomes 0, and the result is "10.00".
        if (xFrac >= 100)
        {
            xWhole++

            xFrac -= 100

            if (xFrac < 10)
            {
                xFrac *= 10
            }
        }

        if (xFrac < 10)
        {
            return xWhole.toString() + ".0" + xFrac
        }

        return xWhole.toString() + "." + xFrac
    }


    /**
     * Removes every run of the listed punctuation and keeps letters, digits and spaces. "AC/DC"
     * becomes "ACDC" and "Mr. Brightside" becomes "Mr Brightside". Realtime Database keys may not
     * contain '.', '#', '$', '[' or ']', and the regex removes all of these. Null input is
     * returned as null, which callers use to skip a record.
     */
    fun UpdateTextChars(text: String?): String?
    {
        if(text !=null)
        {
            val regex = "[-\\[\\]^/,'*:.!><~@#\$%+=?|\"\\\\()]+"
            return text.replace(regex.toRegex(), "")
        }
        return text
    }
}
