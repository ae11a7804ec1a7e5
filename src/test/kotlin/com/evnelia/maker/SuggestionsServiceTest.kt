package com.evnelia.maker

import android.content.Intent
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.Services.SuggestionsService
import com.evnelia.maker.SoundEditor.CheapSoundFile
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.FirebaseUtil
import com.evnelia.maker.Utils.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SuggestionsServiceTest {
    private val app = UILapplication.get()

    /** Starts the service as Android does and waits (bounded) for its suggestion broadcast. */
    private fun suggest(chosen: Boolean, title: String = TestSongs.TITLE, addSong: () -> String = { TestSongs.addTaggedSong(app) }): Intent? {
        TestSongs.registerMediaStore()
        val path = addSong()
        if (chosen) DBHelper.getInstance(app).MarkSongAsSelected(title, Constants.RINGTONE_KEY, 30000, System.currentTimeMillis() / 1000, path, true)
        val service = Robolectric.buildService(SuggestionsService::class.java).create().startCommand(0, 1).get()
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(app).broadcastIntents.firstOrNull { it.action == "Notification_intent" }?.let {
                assertEquals(path, it.getStringExtra(DBHelper.MUSIC_COLUMN_path))
                return it
            }
            if (!chosen && shadowOf(service).isStoppedBySelf) return null
            Thread.sleep(50)
        }
        return null
    }

    /** The cut's length in ms and where its loud stretch begins, in ms from the cut's start. */
    private fun measure(intent: Intent): Pair<Int, Double> {
        val cut = CheapSoundFile.create(intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH), null)
        assertTrue(File(intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)!!).path.contains("/Maker/RingTone/"))
        cut.computeDoublesForAllZoomLevels()
        cut.FilterData()
        return cut.pixelsToMillisecs(cut.numFrames) to cut.dataPointsArrayList.first { it.startsec > 100 }.startsec
    }

    /** A later fetch activates the served rec_check=true, as a second start would, so recognition runs. */
    private fun turnRecognitionOn() {
        UILapplication.CheckFireBaseRemoteConfigs(app)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun sharedCutOfTheNearestDurationIsWritten() {
        val cuts = FirebaseUtil.GetMusicDataRef().child(TestSongs.ARTIST).child(TestSongs.ALBUM).child(TestSongs.TITLE).child("cuts")
        cuts.child("39000").child("5000").setValue(3)
        cuts.child("39000").child("8000").setValue(1)
        cuts.child("120000").child("1000").setValue(9)
        val (length, loud) = measure(suggest(true)!!)
        // 5000..35000 of a song that is loud from 10 s: 30 s, loud from 5 s in
        assertEquals(30000.0, length.toDouble(), 60.0)
        assertEquals(5000.0, loud, 100.0)
    }

    @Test
    fun unrecognizedSongsSharedCutIsReadUnderItsStrippedNames() {
        // Recognition finds nothing in the untagged copy, and the media store's names are used,
        // stripped as the cut was shared
        turnRecognitionOn()
        FirebaseUtil.GetMusicDataRef().child("Queens Band/A NightTest/Dont Stop Try/cuts/40000/5000").setValue(1)
        val title = "Don't Stop (Try)"
        val (length, loud) = measure(suggest(true, title) { TestSongs.addTaggedSong(app, title, "Queen's Band", "A Night/Test", tagged = false) }!!)
        assertEquals(30000.0, length.toDouble(), 60.0)
        assertEquals(5000.0, loud, 100.0)
    }

    @Test
    fun songWithoutAnAlbumIsScannedWhenRecognitionFindsNothing() {
        turnRecognitionOn()
        val (length, _) = measure(suggest(true) { TestSongs.addTaggedSong(app, album = null, tagged = false) }!!)
        assertEquals(30000.0, length.toDouble(), 60.0)
    }

    @Test
    fun withoutSharedCutsTheLoudStretchIsWritten() {
        SharedPref(app).SaveBoolean(Constants.KEY_REC_CHECK, false)
        val (length, loud) = measure(suggest(true)!!)
        // The loud stretch starts at 10 s; stretched to 30 s, it ends at the song's end
        assertEquals(30000.0, length.toDouble(), 60.0)
        assertTrue(loud < 200)
    }

    @Test
    fun withoutAChosenSongNothingIsWritten() {
        assertNull(suggest(false))
        assertTrue(File(android.os.Environment.getExternalStorageDirectory(), "Maker/RingTone").list().isNullOrEmpty())
    }
}
