/*
 * Walks through the main, settings, feedback and editor screens with Robolectric. The main list
 * fills only after storage permission is granted, and it opens Activity_Editor for the tapped
 * song. The editor helper fills start and end in seconds and taps save. A background cut then
 * writes a file, records the cut in the Firebase tree and broadcasts DialogReceiver, which the
 * tests poll for.
 */
package com.evnelia.maker

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.ContentValues
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore.Audio.Media
import android.view.View
import android.widget.*
import com.evnelia.maker.Activties.*
import com.evnelia.maker.SoundEditor.CheapSoundFile
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun songListAsksForStorageThenOpensEditor() {
        TestSongs.registerMediaStore()
        TestSongs.addSong(app, "B", "x", "y", "/b.mp3", 1000)
        TestSongs.addSong(app, "A", "x", "y", "/a.mp3", 1000)
        // A media store row with IS_MUSIC 0 that must not appear in the list.
        app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(Media.TITLE, "Ring"); put(Media.IS_MUSIC, 0) })
        val activity = buildActivity(Activity_Main::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.song_list)
        // Nothing is listed until storage permission is granted.
        assertNull(list.adapter)
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        // Grant result 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, arrayOf(READ_EXTERNAL_STORAGE), intArrayOf(0))
        // Songs inserted as B then A come back ordered by title, and the non-music row is left
        // out.
        assertEquals(listOf("A", "B"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Position 1 is "B", so the editor must receive /b.mp3 and title B.
        shadowOf(list).performItemClick(1)
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Activity_Editor::class.java.name, "/b.mp3", "B"),
                listOf(editor.component!!.className, editor.getStringExtra("path"), editor.getStringExtra("title")))
    }

    @Test
    fun menuOpensSettingsAndFeedbackOptions() {
        val activity = buildActivity(Activity_Main::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        assertEquals(Activity_Settings::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.menu_feedback)
        ShadowLooper.idleMainLooper()
        val options = listOf(R.id.feedback_option1, R.id.feedback_option2, R.id.feedback_option3, R.id.feedback_option4).map { activity.findViewById<View>(it) }
        // After the menu tap and a looper idle, all four feedback options are shown.
        assertTrue(options.all { it.isShown })
        options[0].performClick()
        assertEquals("market://details?id=com.evnelia.maker", shadowOf(activity).nextStartedActivity.dataString)
        // The third option wraps an ACTION_SEND in a chooser, using its own label as the subject.
        options[2].performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, app.getString(R.string.feedback_option3)),
                listOf(chooser.action, send.action, send.getStringExtra(Intent.EXTRA_SUBJECT)))
        // Back closes the feedback panel and removes its views.
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertNull(activity.findViewById(R.id.feedback_option1))
    }

    private fun editor(path: String, start: String, end: String): Activity_Editor {
        val activity = buildActivity(Activity_Editor::class.java, Intent().putExtra("path", path).putExtra("title", TestSongs.TITLE)).setup().get()
        activity.findViewById<EditText>(R.id.editor_start).setText(start)
        activity.findViewById<EditText>(R.id.editor_end).setText(end)
        activity.findViewById<TextView>(R.id.editor_save).performClick()
        return activity
    }

    /**
     * The first DialogReceiver broadcast sent so far, or null.
     */
    private fun dialogBroadcast() = shadowOf(app).broadcastIntents.find { it.action == "DialogReceiver" }

    @Test
    fun editorCutsSharesAndOpensOverlay() {
        TestSongs.registerMediaStore()
        // Recognition is off, so the cut is keyed from the media store row.
        SharedPref(app).SaveBoolean(Constants.KEY_REC_CHECK, false)
        editor(TestSongs.addTaggedSong(app), "2", "12")
        // The cut runs off the main thread, so the test polls every 100 ms for up to 30 s. Idling
        // the looper each time lets posted results send the broadcast.
        val deadline = System.currentTimeMillis() + 30000
        while (dialogBroadcast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        val cutPath = dialogBroadcast()!!.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)
        assertEquals(File(Environment.getExternalStorageDirectory(), "Maker/RingTone/TestSong.mp3").path, cutPath)
        val cut = CheapSoundFile.create(cutPath, null)
        cut.computeDoublesForAllZoomLevels()
        // Start 2 s and end 12 s give a 10 s cut: the last waveform pixel converts to about 10000
        // ms, within 60 ms.
        assertEquals(10000.0, cut.pixelsToMillisecs(cut.mLenByZoomLevel[cut.mZoomLevel] - 1).toDouble(), 60.0)
        val cuts = TestSongs.snapshotAt("Test Artist/Test Album/Test Song/cuts")
        // Under the song's artist/album/title node, cuts has one child keyed by the song's
        // duration in ms. Under that child, start 2000 ms counts one cut.
        val songDuration = cuts.children.single()
        assertEquals(TestSongs.DURATION.toDouble(), songDuration.key!!.toDouble(), 60.0)
        assertEquals(1L, songDuration.children.single { it.key == "2000" }.value)
    }

    @Test
    fun editorRefusesEmptyOrReversedEnd() {
        TestSongs.registerMediaStore()
        val path = TestSongs.addTaggedSong(app)
        // An empty end, and an end equal to the start "5", each leave an error on the end field.
        for (end in listOf("", "5")) assertNotNull(editor(path, "5", end).findViewById<EditText>(R.id.editor_end).error)
        // Gives any wrongly started cut a second to appear before checking that no broadcast was
        // sent and no RingTone directory exists.
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper()
        assertNull(dialogBroadcast())
        assertFalse(File(Environment.getExternalStorageDirectory(), "Maker/RingTone").exists())
    }
}
