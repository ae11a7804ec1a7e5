/*
 * Covers the suggestion flow after a cut is saved. A Notification_intent broadcast posts a
 * notification whose tap broadcasts DialogReceiver with the same extras. DialogReceiver opens an
 * overlay window once both overlay and write-settings permission are granted; otherwise it opens
 * the settings screen for the missing one. Windows are read from the shadow window manager, and
 * media durations and errors come through ShadowMediaPlayer. The set and back actions are checked
 * against MediaStore, system settings, SharedPref and DBHelper.
 */
package com.evnelia.maker

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import com.evnelia.maker.Activties.Activity_Settings
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SuggestionOverlayTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Song path put in every extras bundle; a test may replace it before opening the overlay.
     */
    private var song = "/song.mp3"
    /**
     * Records the views added to the window manager, so overlay windows can be counted.
     */
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java))

    /**
     * The extras the app passes along: song title and path, cut path and a tone duration of 15000.
     */
    private fun extras(intent: Intent, cut: String, title: String = TestSongs.TITLE) = intent
        .putExtra(DBHelper.MUSIC_COLUMN_title, title).putExtra(DBHelper.MUSIC_COLUMN_path, song)
        .putExtra(Constants.KEY_SAVED_RINGTONE_PATH, cut).putExtra(Constants.KEY_TONE_DURATION, 15000)

    /**
     * Fakes the two grants the overlay needs. One is drawing over other apps. The other is
     * WRITE_SETTINGS through its app op, set to allowed or errored.
     */
    private fun permit(overlay: Boolean, write: Boolean) {
        ShadowSettings.setCanDrawOverlays(overlay)
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), context.packageName, if (write) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    @Test
    fun notificationOpensDialogReceiver() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Activity_Settings.KEY_PREF_User_Name, "Ann").commit()
        context.sendBroadcast(extras(Intent("Notification_intent"), "/cut.mp3", "A Very Long Song Title"))
        ShadowLooper.idleMainLooper()
        val notification = notifications.allNotifications.single()
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE)!!.contains("Ann"))
        // The long title is cut short and ends in "..", with spaces around it in the text.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.contains(" A Very Long Song.. "))
        val tap = shadowOf(notification.contentIntent)
        assertTrue(tap.isBroadcast)
        assertEquals("DialogReceiver", tap.savedIntent.action)
        val sent = extras(Intent(), "/cut.mp3", "A Very Long Song Title").extras!!
        // The tap's DialogReceiver intent carries exactly the keys and values of the original
        // extras.
        assertEquals(sent.keySet(), tap.savedIntent.extras!!.keySet())
        sent.keySet().forEach { assertEquals(sent.get(it), tap.savedIntent.extras!!.get(it)) }
    }

    @Test
    fun dialogReceiverAsksForPermissionsThenOpensOverlay() {
        permit(overlay = false, write = false)
        context.sendBroadcast(extras(Intent("DialogReceiver"), "/cut.mp3"))
        ShadowLooper.idleMainLooper()
        // With neither grant, overlay permission is asked for first.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        permit(overlay = true, write = false)
        context.sendBroadcast(extras(Intent("DialogReceiver"), "/cut.mp3"))
        ShadowLooper.idleMainLooper()
        // With overlay allowed, write-settings permission is asked for next, and no window has
        // been added yet.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        assertTrue(windows.views.isEmpty())
        // A notification under NOTIFICATION_ID must be cancelled when the overlay opens.
        context.getSystemService(NotificationManager::class.java).notify(Constants.NOTIFICATION_ID, Notification())
        openOverlay(File(context.cacheDir, "cut.mp3"))
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(1, windows.views.size)
    }

    /**
     * Grants both permissions, so DialogReceiver adds exactly one window, which is returned.
     */
    private fun openOverlay(cut: File): View {
        permit(overlay = true, write = true)
        // Gives the cut a 15000 ms duration so the shadow MediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cut.path), ShadowMediaPlayer.MediaInfo(15000, 0))
        context.sendBroadcast(extras(Intent("DialogReceiver"), cut.path))
        ShadowLooper.idleMainLooper()
        return windows.views.single()
    }

    @Test
    fun playTappedBeforeThePlayerIsReadyWithoutAToneDuration() {
        permit(overlay = true, write = true)
        val cut = cutFile(4096)
        // Preparing this cut throws IOException, so the player never becomes ready.
        ShadowMediaPlayer.addException(DataSource.toDataSource(cut.path), java.io.IOException())
        // Without KEY_TONE_DURATION, tapping play and idling a second must leave the overlay open.
        context.sendBroadcast(extras(Intent("DialogReceiver"), cut.path).apply { removeExtra(Constants.KEY_TONE_DURATION) })
        ShadowLooper.idleMainLooper()
        windows.views.single().findViewById<View>(R.id.alert_play_pause_view).performClick()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(1, windows.views.size)
    }

    /**
     * A zero-filled file of the given size; only the size differs between the full and the tiny
     * cut.
     */
    private fun cutFile(size: Int) = File(context.getExternalFilesDir(null), "cut$size.mp3").apply { writeBytes(ByteArray(size)) }

    @Test
    fun overlaySetMakesTheCutTheRingtone() {
        TestSongs.registerMediaStore()
        song = TestSongs.addTaggedSong(context)
        val cut = cutFile(4096)
        openOverlay(cut).findViewById<View>(R.id.Dialog_Setbutton).performClick()
        // Set closes the overlay; the idle covers work delayed up to 5 s.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(windows.views.isEmpty())
        val uri = MediaStore.Audio.Media.getContentUriForPath(cut.path)
        // The cut must be in MediaStore flagged is_ringtone. Both the system ringtone and the
        // stored ringtone key must point to that row's content URI.
        context.contentResolver.query(uri, arrayOf("_id"), "_data = ? AND is_ringtone = 1", arrayOf(cut.path), null)!!.use {
            assertTrue(it.moveToFirst())
            val row = "$uri/${it.getLong(0)}"
            assertEquals(row, Settings.System.getString(context.contentResolver, Settings.System.RINGTONE))
            assertEquals(row, SharedPref(context).LoadString(Constants.RINGTONE_KEY, ""))
        }
        // The source song, not the cut, is recorded as the ringtone choice.
        assertTrue(DBHelper.getInstance(context).FilterMusicByDate(0, Constants.RINGTONE_KEY)?.musicPath == song)
    }

    @Test
    fun overlayBackDiscardsAndATinyCutIsNotSet() {
        TestSongs.registerMediaStore()
        val cut = cutFile(4096)
        val root = openOverlay(cut)
        root.requestFocus()
        // Back discards the cut file and closes the overlay.
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(cut.exists())
        assertTrue(windows.views.isEmpty())
        val tiny = cutFile(512)
        // A 512-byte cut is refused: Set deletes the file and leaves the system ringtone and
        // stored key unset.
        openOverlay(tiny).findViewById<View>(R.id.Dialog_Setbutton).performClick()
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(tiny.exists())
        assertNull(Settings.System.getString(context.contentResolver, Settings.System.RINGTONE))
        assertEquals("", SharedPref(context).LoadString(Constants.RINGTONE_KEY, ""))
    }
}
