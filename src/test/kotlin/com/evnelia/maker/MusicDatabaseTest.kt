/*
 * Exercises DBHelper's record of songs chosen as ringtones, and how FilterMusicByDate picks one by
 * selection date, play count and ringtone changes. Song details come from the fake media store.
 * choose() marks a path selected at a date, and path() reads back the winning path for a
 * since-date. Each test builds a history and traces which row wins.
 */
package com.evnelia.maker

import android.content.Intent
import android.provider.Settings
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.Entities.ToneChangeTracker
import com.evnelia.maker.Models.MusicFile
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MusicDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    private val R = Constants.RINGTONE_KEY
    private lateinit var db: DBHelper

    @Before
    fun setUp() {
        TestSongs.registerMediaStore()
        db = DBHelper.getInstance(context)
    }

    /**
     * Every choice passes the same fixed arguments apart from the path and its date, so only these
     * two decide the order.
     */
    private fun choose(path: String, date: Long) = db.MarkSongAsSelected(path, R, 30, date, path, true)

    private fun path(since: Long) = db.FilterMusicByDate(since, R)?.musicPath

    @Test
    fun musicPlayerBroadcastRaisesPlayCountOfTheOneSongWithThatTitle() {
        TestSongs.addSong(context, "Don't Stop", "A", "B", "/m/stop", 1000)
        TestSongs.addSong(context, "Twin", "A", "B", "/m/twin1", 1000)
        TestSongs.addSong(context, "Twin", "A", "B", "/m/twin2", 1000)
        choose("/m/stop", 200)
        choose("/m/twin1", 100)
        choose("/m/other", 300)
        // Worked trace: "Twin" matches two rows, so no count changes and /m/other, chosen last at
        // 300, still wins. "Don't Stop" matches one row, so /m/stop gains a play and beats the
        // rest, which also shows the apostrophe does not break the lookup.
        for (track in listOf("Twin", "Don't Stop")) {
            context.sendBroadcast(Intent("com.android.music.metachanged").putExtra("track", track))
            ShadowLooper.idleMainLooper()
            // Without plays the latest choice comes first
            assertEquals(if (track == "Twin") "/m/other" else "/m/stop", path(0))
        }
    }

    @Test
    fun filterMusicByDateTakesTheMostPlayedSongChosenSinceTheDate() {
        TestSongs.addSong(context, "Chosen", "Artist", "Album", "/m/chosen", 123000)
        choose("/m/chosen", 1000)
        db.IncreasePlayCount("/m/chosen")
        choose("/m/later", 1500)
        choose("/m/before", 999)
        // An alert mark, not a selection, so its later plays must not make it eligible.
        db.MarkSongAsAlerted("/m/alerted", R, 0, 2000, "/m/alerted", true)
        choose("/m/dropped", 2000)
        // Selecting again with false withdraws the choice made at 2000.
        db.MarkSongAsSelected("/m/dropped", R, 30, 2000, "/m/dropped", false)
        // Three plays each for paths that must stay out: one chosen before 1000, one only alerted,
        // one never chosen and one withdrawn.
        for (p in listOf("/m/before", "/m/alerted", "/m/played", "/m/dropped")) repeat(3) { db.IncreasePlayCount(p) }
        // Since 1000 only /m/chosen (one play) and /m/later (none) qualify, so the played one
        // wins, with artist, album and duration taken from its media store row.
        assertEquals(MusicFile("/m/chosen", "/m/chosen", "Artist", "Album", 123000, R), db.FilterMusicByDate(1000, R))
        assertEquals("/m/later", path(1001))
        assertNull(path(1501))
    }

    @Test
    fun replacedRingtoneDropsTheLatestChoiceAndUnchangedKeepsIt() {
        val pref = SharedPref(context)
        val tone = "content://media/external/audio/media/7"
        choose("/m/old", 100)
        db.IncreasePlayCount("/m/old")
        choose("/m/new", 200)
        pref.SaveString(R, tone)
        Settings.System.putString(context.contentResolver, Settings.System.RINGTONE, tone)
        // The stored ringtone equals the system one, so the tracker keeps the latest choice.
        ToneChangeTracker(context)
        assertEquals("/m/new", path(200))
        Settings.System.putString(context.contentResolver, Settings.System.RINGTONE, tone + "1")
        // The system ringtone now differs: the choice at 200 is removed, the older one remains and
        // the stored ringtone key is cleared.
        ToneChangeTracker(context)
        assertNull(path(200))
        assertEquals("/m/old", path(0))
        assertEquals("", pref.LoadString(R, ""))
    }
}
