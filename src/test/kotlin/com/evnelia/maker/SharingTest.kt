/*
 * Checks what MusicInfoUploader writes to the Firebase music tree for a cut: the
 * artist/album/title path, a count under cuts/duration/start, and song fields. KEY_REC_CHECK
 * chooses where the keys come from. When on, they come from the file's own tags, found on a
 * background thread. When off, they come from the media store row with the given title. While
 * offline, the upload is saved in SharedPref and retried by a MusicInfoJob once connected.
 */
package com.evnelia.maker

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evnelia.maker.Entities.MusicInfoJob
import com.evnelia.maker.Entities.MusicInfoUploader
import com.evnelia.maker.Entities.SuggestionJobScheduler
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.FirebaseUtil
import com.evnelia.maker.Utils.SharedPref
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pref = SharedPref(app)
    private val tagKeys = "Test Artist/Test Album/Test Song"
    private val storeTitle = "Store's Title (Live)"
    /**
     * Key form of the store row: the apostrophe and parentheses are dropped from the title.
     */
    private val storeKeys = "Store Artist/Store Album/Stores Title Live"
    private lateinit var path: String

    /** The tagged song, with a second media store row whose names differ from its tags (its title with punctuation that keys drop). */
    @Before
    fun addSong() {
        // JobManager's requests outlive a test, so each test starts with none.
        JobManager.instance().cancelAll()
        TestSongs.registerMediaStore()
        path = TestSongs.addTaggedSong(app)
        // Same path as the tagged song, so only the recognition flag decides which names are used.
        TestSongs.addSong(app, storeTitle, "Store Artist", "Store Album", path, 40000)
    }

    /**
     * The start of 12000.7 ms is stored under key 12000, and the duration 40000 names the cuts
     * child.
     */
    private fun upload() = MusicInfoUploader(app, storeTitle, path, 40000, 12000.7, 42000.0, "RINGTONE")

    private fun valueAt(keys: String) = TestSongs.snapshotAt(keys).value

    /** Recognition runs on its own thread: waits up to 10 s */
    private fun awaitValue(keys: String, expected: Any?) {
        // 500 tries of 20 ms make the 10 s limit.
        repeat(500) { if (valueAt(keys) != expected) Thread.sleep(20) }
        assertEquals(expected, valueAt(keys))
    }

    @Test
    fun recognizedSongUsesItsTagsAndEachUploadCounts() {
        pref.SaveBoolean(Constants.KEY_REC_CHECK, true)
        upload()
        awaitValue("$tagKeys/cuts/40000/12000", 1L)
        // A second upload raises the same count from 1 to 2 rather than replacing it.
        upload()
        awaitValue("$tagKeys/cuts/40000/12000", 2L)
        assertEquals("Test Album", valueAt("$tagKeys/album"))
        assertEquals(40000L, valueAt("$tagKeys/default_duration"))
        // Nothing is written under the store row's keys.
        assertEquals(null, valueAt(storeKeys))
    }

    @Test
    fun withoutRecognitionTheMediaStoreRowGivesTheKeys() {
        pref.SaveBoolean(Constants.KEY_REC_CHECK, false)
        upload()
        // Without recognition the write is visible at once, with no wait.
        assertEquals(1L, valueAt("$storeKeys/cuts/40000/12000"))
        assertEquals(null, valueAt(tagKeys))
        // A row without an album has no path to write under: it is skipped
        TestSongs.addSong(app, "No Album", "Store Artist", null, path, 40000)
        MusicInfoUploader(app, "No Album", path, 40000, 12000.0, 42000.0, "RINGTONE")
        // Store Artist still holds only Store Album, so the album-less row wrote nothing.
        assertEquals(setOf("Store Album"), (valueAt("Store Artist") as Map<*, *>).keys)
    }

    @Test
    fun offlineUploadIsSavedAndRetriedByMusicInfoJob() {
        pref.SaveBoolean(Constants.KEY_REC_CHECK, false)
        SuggestionJobScheduler(app, false)
        val connected = FirebaseDatabase.getInstance().getReference(".info/connected")
        // Marks the database as disconnected before the upload.
        connected.setValue(false)
        upload()
        // Offline, each field is saved in SharedPref under its node name. The start is saved as
        // "12000.0", without the .7, and the duration as an int.
        assertEquals(listOf(storeTitle, "Store Artist", "Store Album", path, "12000.0"),
                with(Constants) { listOf(FIREBASE_MUISC_TITLE_NODE, FIREBASE_MUISC_ARTIST_NODE, FIREBASE_MUISC_ALBUM_NODE,
                        FIREBASE_MUISC_PATH_NODE, FIREBASE_MUISC_START_POINT_NODE) }.map { pref.LoadString(it, "") })
        assertEquals(40000, pref.LoadInt(Constants.FIREBASE_MUISC_DURATION_NODE, 0))
        val retry = JobManager.instance().getAllJobRequestsForTag(MusicInfoJob.TAG).single()
        assertEquals(JobRequest.NetworkType.CONNECTED, retry.requiredNetworkType())
        // The offline path leaves the 7-day suggestion schedule unchanged.
        assertEquals(listOf(7L), suggestionPeriods())
        connected.setValue(true)
        // Clears the music tree, so the count of 1 below can only come from the retry.
        FirebaseUtil.GetMusicDataRef().setValue(null)
        runAsAndroidJob(app, retry)
        assertEquals(1L, valueAt("$storeKeys/cuts/40000/12000"))
        // A later disconnect saves no stale retry
        connected.setValue(false)
        assertEquals(0, JobManager.instance().getAllJobRequestsForTag(MusicInfoJob.TAG).size)
    }
}
