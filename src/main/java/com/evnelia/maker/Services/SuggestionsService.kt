/*
 * Fetches a ringtone-keyed track from the local database using a date cutoff, decides which
 * stretch of it to cut, writes that stretch as an MP3 (or as a WAV if the MP3 write fails) under
 * external storage, and broadcasts where it was saved. Control runs from onHandleIntent to
 * loadfile to CheckRecRemoteConfigs. Then either an ACRCloud lookup on a background thread or the
 * file's own tags feed CheckFireBase. Firebase cut data sets the start through DurationSelection
 * and SetCutStartTime, and any miss falls back to ManualOffineSelection, which scans the decoded
 * audio's data points. Successful paths end in SaveRingTone and PrepareNotificationBroadCast,
 * often after onHandleIntent has returned, so the fields carry state between steps on different
 * threads.
 */
package com.evnelia.maker.Services

import android.app.IntentService
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.util.Log
import com.acrcloud.utils.ACRCloudRecognizer
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.Entities.ToneChangeTracker
import com.evnelia.maker.Models.MusicFile
import com.evnelia.maker.Models.MusicType
import com.evnelia.maker.Models.SelectionPoint
import com.evnelia.maker.R
import com.evnelia.maker.SoundEditor.CheapSoundFile
import com.evnelia.maker.UILapplication
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.FirebaseUtil
import com.evnelia.maker.Utils.SharedPref
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.io.StringWriter

/**
 * Each start runs the pipeline for one track. The fields hold the chosen record, its decoded audio
 * and the output path for steps that may run on RecThread or in Firebase callbacks.
 */
class SuggestionsService : IntentService("SuggestionsService") {
    /**
     * Set in onHandleIntent before loadfile, and read again by RecThread, so it must be assigned
     * before either runs.
     */
    private lateinit var mFile: File
    private var mSoundFile: CheapSoundFile? = null
    private lateinit var mHandler: Handler
    private var mSaveHandler: Handler? = null
    private var outputFile: File? = null
    private lateinit var parentdir: String
    var musicFile: MusicFile? = null
    /**
     * Holds the last name SaveRingTone wrote to. PrepareNotificationBroadCast sends it, so it must
     * be set before the broadcast.
     */
    private var outPath: String? = null
    private lateinit var mSharedPref: SharedPref
    /**
     * Length in ms of the saved cut, measured after the end is clamped to the track duration, and
     * sent with the broadcast.
     */
    private var ToneDuration = 0
    override fun onHandleIntent(intent: Intent?) {
        mHandler = Handler()
        mSaveHandler = Handler()
        mSharedPref = SharedPref(this)
        ToneChangeTracker(this)
        val dbHelper = DBHelper.getInstance(this)
        // The cutoff is now minus 30 days in seconds (30*24*60*60 = 2592000), so the current time
        // in ms is divided by 1000 to match that unit.
        musicFile = dbHelper.FilterMusicByDate(System.currentTimeMillis() / 1000 - 30 * 24 * 60 * 60, Constants.RINGTONE_KEY)
        if (musicFile == null) {
            // Nothing picked in the last 30 days: fall back to an older cutoff
            musicFile = dbHelper.FilterMusicByDate(322344281L, Constants.RINGTONE_KEY)
        }
        // With no record found, the safe call does nothing and the path check below ends the run.
        musicFile?.type = MusicType.RINGTONE.toString()
        if (musicFile?.musicPath != null) {
            mFile = File(musicFile!!.musicPath!!)
            UILapplication.CheckFireBaseRemoteConfigs(this)
            loadfile()
        }
    }

    fun loadfile() {
        try {
            mSoundFile = CheapSoundFile.create(mFile.absolutePath, null)
            // A null result ends the run quietly: nothing is recognized, cut or broadcast.
            if (mSoundFile != null) {
                mSoundFile!!.computeDoublesForAllZoomLevels()
                CheckRecRemoteConfigs()
            }
        } catch (e: Exception) {
            Log.e("SuggestionsService", "Error while loading sound file" + e)
            SendErrorReport()
        }
    }

    private fun CheckRecRemoteConfigs() {
        // Recognition stays on unless a stored false turns it off, since the default is true.
        val mRecToggle = mSharedPref.LoadBoolean(Constants.KEY_REC_CHECK, true)
        if (mRecToggle) {
            val recthread = RecThread()
            recthread.start()
        } else {
            val Artist = UpdateTextChars(musicFile?.artist)
            val Album = UpdateTextChars(musicFile?.album)
            val title = UpdateTextChars(musicFile?.musicTitle)
            CheckFireBase(Artist, Album, title)
        }
    }

    /**
     * Does the recognition off the service thread. An empty result, a parse failure or a missing
     * field all fall back to the file's own tags.
     */
    inner class RecThread : Thread() {
        override fun run() {
            val re = ACRCloudRecognizer(UILapplication.GetAcrcloudConfigurations(this@SuggestionsService))
            val result = re.recognizeByFile(mFile.absolutePath, 80)
            try {
                if (result.toString().contains("No result")) {
                    // The tags go in unstripped, because CheckFireBase strips them itself.
                    CheckFireBase(musicFile?.artist, musicFile?.album, musicFile?.musicTitle)
                    return
                }
                Log.e("RECTHREAD ", result?.toString())
                val mapper = ObjectMapper()
                // Reads metadata.music[0], taking its title, album.name and the first artist's
                // name. Calling next() on an empty array throws, which lands in the catch below.
                val rootNode = mapper.readTree(result).path("metadata")
                val jsonMusicNode = rootNode.path("music")
                val elements = jsonMusicNode.elements()
                val music = elements.next()
                val titleNode = music.path("title")
                val albumNode = music.path("album").path("name")
                val artist = music.path("artists").elements()
                val title = UpdateTextChars(titleNode.textValue())
                val Album = UpdateTextChars(albumNode.textValue())
                // toString() gives the node's JSON text with its double quotes, and
                // UpdateTextChars removes them, so "Queen" in quotes becomes Queen.
                val Artist = UpdateTextChars(artist.next().path("name").toString())
                // Album!! throws when the album name is absent, and that also reaches the
                // fallback.
                CheckFireBase(Artist, Album!!, title)
            } catch (e: IOException) {
                e.printStackTrace()
                CheckFireBase(musicFile?.artist, musicFile?.album, musicFile?.musicTitle)
            } catch (e: Exception) {
                e.printStackTrace()
                CheckFireBase(musicFile?.artist, musicFile?.album, musicFile?.musicTitle)
            }
        }
    }

    /**
     * Picks the cut from the sound file's own data points. It finds the cluster with the most
     * closely spaced points, widens it to at least 30 s where the track allows, and saves it.
     */
    fun ManualOffineSelection() {
        val timedifference = (30 * 1000).toDouble()
        val MaxPointGap = 2500.0
        mSoundFile!!.FilterData()
        var closePairs = 0
        val runs = ArrayList<SelectionPoint>()
        // Neighbouring points at most 2500 ms apart extend the current run. closePairs counts those
        // pairs in the run, so i - closePairs is its first index, and i + 1 - closePairs once
        // the last pair has been counted.
        for (i in 0 until mSoundFile!!.dataPointsArrayList.size - 1) {
            if (mSoundFile!!.dataPointsArrayList[i + 1].startsec - mSoundFile!!.dataPointsArrayList[i].startsec <= MaxPointGap) {
                closePairs++
                if (mSoundFile!!.dataPointsArrayList.size == i + 2) {
                    runs.add(SelectionPoint(i + 1, closePairs, mSoundFile!!.dataPointsArrayList[i + 1 - closePairs].startsec, mSoundFile!!.dataPointsArrayList[i + 1].startsec))
                }
                continue
            }
            // Example: with points at 0, 1000, 2000 and 6000 ms, pairs 0-1 and 1-2 are close. At i
            // = 2 the gap closes a run from index 0 to 2, spanning 0..2000 ms with closePairs 2.
            runs.add(SelectionPoint(i + 1, closePairs, mSoundFile!!.dataPointsArrayList[i - closePairs].startsec, mSoundFile!!.dataPointsArrayList[i].startsec))
            closePairs = 0
        }
        var LongestRun = 0
        var StartPoint = 0.0
        var EndPoint = 0.0
        for (i in runs.indices) {
            // Strict > keeps the earliest of equal runs. With no runs, both points stay 0.
            if (runs[i].yposition > LongestRun) {
                LongestRun = runs[i].yposition
                StartPoint = runs[i].startsec
                EndPoint = runs[i].endsec
            }
        }
        if (EndPoint - StartPoint < timedifference) {
            // Example: a run of 40000..52000 lasts 12000 ms, so the end moves to 70000 to make 30
            // s. That happens only if 70000 lies before the last pixel's time at the current zoom
            // level.
            val NewGenratedEndPoint = EndPoint + (timedifference - (EndPoint - StartPoint))
            if (NewGenratedEndPoint < mSoundFile!!.pixelsToMillisecs(mSoundFile!!.mLenByZoomLevel[mSoundFile!!.mZoomLevel] - 1)) {
                EndPoint = NewGenratedEndPoint
            }
        }
        // This runs after the widening, so a start below 1000 ms is raised to 1000 and the cut
        // loses that much.
        if (StartPoint / 1000 < 1) {
            StartPoint = 1000.0
        }
        SaveRingTone(StartPoint.toInt(), EndPoint.toInt())
    }

    fun SaveRingTone(mStartPosMilliS: Int, mEndPosMilliS: Int) {
        var mEndPosMilliS = mEndPosMilliS
        // The end is clamped to the track duration first, so the broadcast length matches what
        // is written.
        if (musicFile!!.duration!! < mEndPosMilliS) mEndPosMilliS = musicFile!!.duration!!
        ToneDuration = mEndPosMilliS - mStartPosMilliS
        // Positions go from ms to seconds and then to frames. The 5 s fade is also expressed in
        // frames.
        val startFrame = mSoundFile!!.secondsToFrames(mStartPosMilliS * 0.001)
        val endFrame = mSoundFile!!.secondsToFrames(mEndPosMilliS * 0.001)
        var duration = endFrame - startFrame
        val fadeTime = mSoundFile!!.secondsToFrames(5.0)
        // The name comes from the title, and a null title throws here.
        outPath = makeRingtoneFilename(musicFile?.musicTitle!!, ".mp3")
        if (outPath == null) {
            Log.e("Erorr", "No Unique FileName")
            return
        }
        outputFile = File(outPath!!)
        var fallbackToWAV = false
        try {
            // If this write fails, the partial file is removed and the same frames are written
            // again as WAV under a fresh name.
            mSoundFile!!.WriteFile(outputFile, startFrame, duration, false, false, fadeTime)
        } catch (e: Exception) {
            if (outputFile!!.exists()) {
                outputFile!!.delete()
            }
            val writer = StringWriter()
            e.printStackTrace(PrintWriter(writer))
            Log.e("error", "Error: Failed to create $outPath")
            Log.e("error", writer.toString())
            fallbackToWAV = true
        }
        if (fallbackToWAV) {
            outPath = makeRingtoneFilename(musicFile?.musicTitle!!, ".wav")
            if (outPath == null) {
                val runnable = Runnable { Log.e("Error", "No Unique FileName") }
                mHandler.post(runnable)
                return
            }
            outputFile = File(outPath!!)
            try {
                mSoundFile!!.writewavfile(outputFile, startFrame, duration, false, false, fadeTime)
            } catch (e: Exception) {
                if (outputFile!!.exists()) {
                    outputFile!!.delete()
                }
                // The exact message separates a full disk from other write errors. Both cases end
                // without a broadcast.
                if (e.message != null && e.message == "No space left on device") {
                    Log.e("Error", "no_space_error")
                } else {
                    Log.e("Error", "write_error")
                }
                return
            }
        }
        try {
            // Re-reading the saved file checks that it parses. If it does not, no broadcast is
            // sent.
            CheapSoundFile.create(outPath, null)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        PrepareNotificationBroadCast()
    }

    private fun SendErrorReport() {}

    private fun PrepareNotificationBroadCast() {
        // Receivers get the saved path, the source path and title, the cut length and the RINGTONE
        // type.
        val broadcastIntent = Intent()
        broadcastIntent.action = "Notification_intent"
        broadcastIntent.putExtra(Constants.KEY_SAVED_RINGTONE_PATH, outPath)
        broadcastIntent.putExtra(DBHelper.MUSIC_COLUMN_path, musicFile?.musicPath)
        broadcastIntent.putExtra(DBHelper.MUSIC_COLUMN_title, musicFile?.musicTitle)
        broadcastIntent.putExtra(Constants.KEY_TONE_DURATION, ToneDuration)
        broadcastIntent.putExtra(DBHelper.MUSIC_COLUMN_Type, MusicType.RINGTONE.toString())
        sendBroadcast(broadcastIntent)
    }

    /**
     * Builds <external storage>/<app name>/RingTone/ plus the title's letters and digits, so "My
     * Song!" gives MySong.mp3. An existing file with the bare name is deleted first, so that name
     * is usually the one returned. Otherwise MySong1 through MySong99 are tried, and a name counts
     * as free when opening it for reading fails. The result is null if all 100 names exist.
     */
    private fun makeRingtoneFilename(title: CharSequence?, extension: String): String? {
        val extr = Environment.getExternalStorageDirectory().toString()
        var externalRootDir = extr + "/" + getString(R.string.app_name) + "/RingTone/"
        if (!externalRootDir.endsWith("/")) {
            externalRootDir += "/"
        }
        parentdir = externalRootDir
        val parentdirs = File(parentdir)
        // A failed mkdirs() is not reported here. Writing into a missing folder then fails in
        // SaveRingTone.
        parentdirs.mkdirs()
        if (!parentdirs.isDirectory) {
            parentdir = externalRootDir
        }
        var filename = ""
        for (i in 0 until title!!.length) {
            if (Character.isLetterOrDigit(title[i])) filename += title[i]
        }
        var path: String? = null
        val temppath = parentdir + filename + extension
        val f = File(temppath)
        if (f.exists()) f.delete()
        for (i in 0..99) {
            val testPath = if (i > 0) parentdir + filename + i + extension else parentdir + filename + extension
            try {
                val f1 = RandomAccessFile(File(testPath), "r")
                f1.close()
            } catch (e: Exception) {
                path = testPath
                break
            }
        }
        return path
    }

    fun CheckFireBase(ARTIST: String?, ALBUM: String?, MusicTitle: String?) {
        // The path is artist/album/title/cuts, with each segment stripped by UpdateTextChars, and the
        // stripped names go on to SetCutStartTime. Each child key is a track duration in ms, and a
        // non-numeric key throws in toLong(). Without an artist or album there is no such path, and
        // the local amplitude scan picks the cut.
        if (ARTIST == null || ALBUM == null) {
            ManualOffineSelection()
            return
        }
        FirebaseUtil.GetMusicDataRef().child(UpdateTextChars(ARTIST)!!).child(UpdateTextChars(ALBUM)!!).child(UpdateTextChars(MusicTitle)!!).child("cuts").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val valuesList = ArrayList<Long>()
                if (dataSnapshot.exists()) {
                    for (snapshot in dataSnapshot.children) {
                        val durationvalue = snapshot.key!!.toLong()
                        valuesList.add(durationvalue)
                    }
                    DurationSelection(valuesList, UpdateTextChars(ARTIST), UpdateTextChars(ALBUM), UpdateTextChars(MusicTitle))
                } else {
                    ManualOffineSelection()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // The fallback runs only when the error carries a message.
                if (databaseError.message != null) ManualOffineSelection()
            }
        })
    }

    /**
     * Chooses the stored duration closest to the track's own and returns at once on an exact
     * match. Example: for a 200000 ms track with keys 198000 and 203000, the differences are 2000
     * and 3000, so 198000 is passed on. Ties keep the earlier key. valuesList must hold at least
     * one value, because index 0 is read first.
     */
    private fun DurationSelection(valuesList: ArrayList<Long>, Artist: String?, Album: String?, title: String?) {
        var minimumvalue = musicFile!!.duration!!.toLong() - valuesList[0]
        if (minimumvalue < -1) minimumvalue *= -1
        var SelectValue = valuesList[0]
        var i = 0
        val size = valuesList.size
        while (i < size) {
            if (valuesList[i] == musicFile!!.duration!!.toLong()) {
                SetCutStartTime(valuesList[i], Artist, Album, title)
                return
            }
            var CurrentDifference = musicFile!!.duration!!.toLong() - valuesList[i]
            if (CurrentDifference < -1) CurrentDifference *= -1
            if (CurrentDifference < minimumvalue) {
                minimumvalue = CurrentDifference
                SelectValue = valuesList[i]
            }
            i++
        }
        SetCutStartTime(SelectValue, Artist, Album, title)
    }

    fun SetCutStartTime(Duration: Long?, Artist: String?, Album: String?, title: String?) {
        // Children come in ascending value order, so the last child key is the most shared start
        // in ms, and the cut spans 30 s (45000 gives 45000..75000). With no children, nothing is saved.
        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("cuts").child(Duration.toString()).orderByValue().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val timedifference = (30 * 1000).toDouble()
                // Only the first child of the reversed list is used. SaveRingTone later clamps the
                // end to the track duration.
                for (snapshot in dataSnapshot.children.reversed()) {
                    val CutValue = snapshot.key!!.toLong()
                    SaveRingTone(CutValue.toInt(), (CutValue + timedifference).toInt())
                    break
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Removes runs of the listed punctuation, including the . # $ [ ] / characters that Firebase
     * keys may not contain, while spaces stay. For example, AC/DC becomes ACDC, and null returns
     * null.
     */
    fun UpdateTextChars(text: String?): String? {
        return text?.replace(("[-\\[\\]^/,'*:.!><~@#\$%+=?|\"\\\\()]+").toRegex(), "")
    }
}
