/*
 * Shows a floating ringtone suggestion as a system overlay window and lets the user preview it,
 * open it in the editor, or set it as the default ringtone. InitAlertDialog reads the tone's
 * title, path, cached file path and duration from an Intent. It records the alert in the database,
 * prepares a MediaPlayer on a worker thread, then inflates the layout and adds it through
 * WindowManager. The click handlers and two self-reposting runnables (updateProgress and
 * FadeRunnable) share mPlayer, rootview and mhandler, and each close path stops the runnables it
 * started. The set path ends in afterSavingRingtone, which registers the file with MediaStore and
 * makes it the default ringtone. InitAlertDialog has to run first, because it assigns the lateinit
 * fields the other methods read.
 */
package com.evnelia.maker.Dialogs

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView

import com.evnelia.maker.Activties.Activity_Editor
import com.evnelia.maker.Activties.Activity_Settings
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.Models.MusicType
import com.evnelia.maker.R
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref
import com.evnelia.maker.Views.CircleProgressBar
import com.evnelia.maker.Views.CustomMarkView
import com.evnelia.maker.Views.CustomTextView
import com.evnelia.maker.Views.PlayPauseView

import io.codetail.animation.SupportAnimator
import io.codetail.animation.ViewAnimationUtils
import io.codetail.widget.RevealFrameLayout

import java.io.File
import java.io.IOException
import java.util.Calendar

/**
 * Extends View only to get resources and a context. The window actually shown is rootview,
 * inflated inside InitAlertDialog.
 */
class SuggestionAlertDialog(context: Context) : View(context) {

    /**
     * Builds and shows the overlay. The steps run in order: read extras, log the alert, start
     * preparing audio, wire the listeners, and only then call addView so every handler exists
     * before the user can touch the window.
     */
    @SuppressLint("InflateParams")
    fun InitAlertDialog(context: Context, intent: Intent) {

        mhandler = Handler()
        this.context = context
        sharedPref = SharedPref(context)

        val extras = intent.extras
        // extras!! and the later title!!/path!! throw if the Intent lacks them.
        title = extras!!.getString(DBHelper.MUSIC_COLUMN_title)
        path = extras.getString(DBHelper.MUSIC_COLUMN_path)
        // get(...)!! throws when the cached tone path extra is absent.
        Cachepath = extras.get(Constants.KEY_SAVED_RINGTONE_PATH)!!.toString()
        // getInt returns 0 when the key is missing, and 0 makes updateProgress fall back to the
        // player's own duration.
        ToneDuration = extras.getInt(Constants.KEY_TONE_DURATION)


         val username =  sharedPref.LoadString(Activity_Settings.KEY_PREF_User_Name,"")
        db = DBHelper.getInstance(context)
        // The alert is recorded before the window is shown, stamped with the current Unix time in
        // seconds.
        db.MarkSongAsAlerted(title!!,MusicType.RINGTONE.toString(),0,System.currentTimeMillis()/1000,path!!,true)
        // Stores the day-of-year number as text, so 1 February is saved as "32".
        val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        sharedPref.SaveString(Constants.Displayed_Check_key, today.toString())
        val mWindowManager =
            context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val mLayoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT)
        mLayoutParams.gravity = Gravity.TOP
        // TYPE_SYSTEM_ALERT places the view above other apps instead of inside an activity window.
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        // The height is in dp, turned into pixels. For example, 200 at density 2.0 gives 400.
        mLayoutParams.height = dpToPx(resources.getInteger(R.integer.Dialog_height))
        mLayoutParams.alpha = 1f
        mLayoutParams.packageName = context.packageName
        mLayoutParams.buttonBrightness = 1f
        mLayoutParams.windowAnimations = R.style.DialogAnimation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        }

        mFile = File(Cachepath)
        // Resets any player left from an earlier call before a new one is prepared.
        if (mPlayer != null) {
            mPlayer?.reset()
        }

        // MediaPlayer.prepare() blocks until the file is ready, so it runs off the main thread.
        // mPlayer stays null until it finishes, and on IOException it stays null for good.
        object : Thread() {
            override fun run() {
                try {
                    val player = MediaPlayer()
                    player.setDataSource(mFile.absolutePath)
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    player.prepare()
                    mPlayer = player
                } catch (e: IOException) {
                    Log.e(TAG, "Error while creating media player" + e + " FilePath " + mFile.absolutePath)
                }
            }
        }.start()

        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootview = inflater.inflate(R.layout.dialog_suggestion_ringtone, null)
         // Overrides the field's default of 45, so titles are cut at 20 characters here.
         lengthlimit = 20
        rootview.isFocusableInTouchMode = true
        rootview.isFocusable = true
        // layoutDirection exists only from API 17, so older devices keep their default direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) rootview.layoutDirection = View.LAYOUT_DIRECTION_LTR

        // Both calls target this View, which is never added to the window. The second call
        // replaces the first.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setBackgroundResource(R.color.whiteTransparent)
        rootview.setOnKeyListener(object : OnKeyListener {
            override fun onKey(view: View, i: Int, keyEvent: KeyEvent): Boolean {
                // Back releases the player, discards the cached tone file and closes the overlay.
                // Returning true consumes every key.
                if (i == KeyEvent.KEYCODE_BACK) {
                    PauseMusic()
                    mPlayer?.release()
                    mPlayer = null
                    mFile.delete()
                    mWindowManager.removeView(view)
                    circleProgressBar.progress = 0
                    // fadeRunnable reposts itself on mhandler, so without this removal it would
                    // keep animating views of a window that is gone.
                    mhandler.removeCallbacks(fadeRunnable)
                }
                return true
            }
        })
        val label1 =
            rootview.findViewById<CustomTextView>(R.id.customdialog_text1)
        val label2 =
            rootview.findViewById<CustomTextView>(R.id.customdialog_text2)
        label1.postDelayed({
                label1.startAnim()
                label2.startAnim(true)
            }, 1000
        )
        // A 25-character title becomes its first 20 characters plus "..", 22 in all. The shortened
        // value stays in the title field, so the editor Intent and the saved ringtone receive it
        // too.
        if (title!!.length > lengthlimit)
            title = title!!.substring(0, lengthlimit) + ".."
        label1.text = getContext().getString(R.string.alertdialog_title1) + username + "!"
        // The title is spliced into HTML markup and shown bold in a fixed colour between two
        // string resources.
        label2.text = Html.fromHtml(getContext().getString(R.string.alertdialog_title2) + "<b> <font color=#f4f4f5> " + title + "</font> </b>  " + getContext().getString(R.string.alertdialog_title3))
        circleProgressBar =
            rootview.findViewById<CircleProgressBar>(R.id.dialog_progressbar)
        circleProgressBar.progress = 0
        playPauseView = rootview.findViewById(R.id.alert_play_pause_view)
        playPauseView.setPlaying(false)
        playPauseView.toggle()
        playPauseView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Progress polling starts 200 ms after every tap, whether or not a player is ready
                // yet.
                circleProgressBar.postDelayed(updateProgress, 200)
                if (mPlayer != null) {
                    // When playback finishes, the listener stops polling, zeroes the ring and
                    // toggles the button back.
                    mPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                        override fun onCompletion(mediaPlayer: MediaPlayer) {
                            circleProgressBar.removeCallbacks(updateProgress)
                            circleProgressBar.progress = 0
                            PauseMusic()
                            playPauseView.toggle()
                        }
                    })
                    PlayPauseMusic()
                } else {

                    // Reached when the first preparation failed or has not finished. This tap only
                    // starts another preparation, so playback needs a later tap.
                    object : Thread() {
                        override fun run() {
                            try {
                                val player = MediaPlayer()
                                player.setDataSource(mFile.absolutePath)
                                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                                player.prepare()
                                mPlayer = player
                            } catch (e: IOException) {
                                Log.e(
                                    TAG,
                                    "Error while creating media player" + e
                                )
                            }

                        }
                    }.start()
                }
            }
        })
        val editbutton = rootview.findViewById<ImageButton>(R.id.Dialog_EditButton)
        editbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mWindowManager.removeView(rootview)
                val intent = Intent(context, Activity_Editor::class.java)
                intent.putExtra("path", path)
                intent.putExtra("title", title)
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                PauseMusic()
                mPlayer?.release()
                // The overlay is removed before the editor starts, and the player is released
                // afterwards.
                mPlayer = null
            }
        })
        val setbutton = rootview.findViewById<ImageButton>(R.id.Dialog_Setbutton)
        setbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PauseMusic()
                val revealframe =
                    rootview.findViewById<RevealFrameLayout>(R.id.View_Container_mask)

                // After 200 ms every child of the reveal frame becomes visible, ready for the mark
                // animation.
                circleProgressBar.postDelayed(object : Runnable {
                    override fun run() {

                        for (i in 0 until revealframe.childCount) {
                            revealframe.getChildAt(i).setVisibility(View.VISIBLE)
                        }

                    }
                }, 200)

                // Stops the progress chain so the ring freezes once the user commits.
                circleProgressBar.removeCallbacks(updateProgress)
                val v = rootview.findViewById<CustomMarkView>(R.id.dialog_markview)
                // With hidden false the frame shrinks from full radius to 0 over 1500 ms and then
                // turns INVISIBLE.
                runanimation(revealframe, 1500, false)
                // The 1500 ms delay matches the reveal duration, so the mark starts when the frame
                // has closed.
                v.postDelayed(object : Runnable {
                    override fun run() {
                        v.startAnim()
                        // once the mark is shown, save the ringtone and close the overlay
                        v.post(object : Runnable {
                            override fun run() {
                                rootview.animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        super.onAnimationEnd(animation)
                                        // The save runs only after the fade ends. The window is
                                        // removed next, and the player is released last.
                                        afterSavingRingtone(title, Cachepath, ToneDuration)
                                        mWindowManager.removeView(rootview)
                                        mhandler.removeCallbacks(fadeRunnable)
                                        mPlayer?.release()
                                        mPlayer = null
                                    }
                                })
                            }
                        })
                    }
                }, 1500)
            }
        })

        val deviceimage = rootview.findViewById<ImageView>(R.id.dialog_device_image)
        deviceimage.postDelayed(object : Runnable {
            override fun run() {
                deviceimage.setColorFilter(Color.WHITE)
                deviceimage.setBackgroundResource(R.drawable.unenabled_circle)
                // Any exception from starting the fade-in is swallowed, and the image simply stays
                // as it is.
                try {
                    deviceimage.animate().alpha(1f)
                } catch (e: java.lang.Exception) {

                }

            }
        }, 1300)

        // The window first appears here. runFadeAnimsforarrows then starts the arrow blinking 1300
        // ms later.
        mWindowManager.addView(rootview, mLayoutParams)
        runFadeAnimsforarrows()
    }

    /**
     * Must run after InitAlertDialog, because it posts on mhandler.
     */
    fun runFadeAnimsforarrows() {

        mhandler.postDelayed(
            fadeRunnable, 1300
        )
    }


    /**
     * Toggles playback. The button icon is toggled even when mPlayer is still null, so a tap
     * before preparation ends can leave the icon out of step with the sound.
     */
    fun PlayPauseMusic() {
        if (mPlayer != null && mPlayer!!.isPlaying) {
            mPlayer!!.pause()
        } else if (mPlayer != null) {
            mPlayer!!.start()
        }

        playPauseView.toggle()
    }

    private fun dpToPx(dp: Int): Int {
        val resources = context.resources
        // The result is truncated, not rounded. For example, 101 dp at density 1.5 is 151.5, which
        // becomes 151.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }


    /**
     * Toggles the icon only when something was actually playing, so calling it on a paused or null
     * player changes nothing.
     */
    fun PauseMusic() {
        if (mPlayer != null && mPlayer!!.isPlaying) {
            mPlayer!!.pause()
            playPauseView.toggle()
        }// Pause mplayer
    }

    /**
     * Created with the dialog itself, so it can reach rootview and mhandler when it runs.
     */
    private val fadeRunnable: Runnable = FadeRunnable(this)

    /**
     * Registers the tone in MediaStore as a ringtone, makes it the system default, and stores the
     * new URI in preferences and the database.
     */
    fun afterSavingRingtone(title: CharSequence?, outPath: String, duration: Int) {


        val f = File(outPath)

        // A file of 512 bytes or less is deleted and nothing is registered. For example, 512 bytes
        // is dropped and 513 bytes goes on.
        if (f.length() <= 512) {
            f.delete()
            return
        }

        // Create the database record, pointing to the existing file path
        val mimeType: String = when {
            // The MIME type comes only from the extension: .m4a or .wav get their own type, and
            // anything else, .ogg included, is recorded as audio/mpeg.
            outPath.endsWith(".m4a") -> "audio/mp4a-latm"
            outPath.endsWith(".wav") -> "audio/wav"
            else -> "audio/mpeg"
        }

        val artist = context.getString(R.string.app_name)

        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, outPath)
        // title!! throws if called with null.
        values.put(MediaStore.MediaColumns.TITLE, title!!.toString())
        values.put(MediaStore.MediaColumns.SIZE, f.length())
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        values.put(MediaStore.Audio.Media.ARTIST, artist)
        // This is the same duration value updateProgress uses as the full length.
        values.put("duration", duration)
        // The three flags list the file only as a ringtone, not as a notification or alarm sound.
        values.put("is_ringtone", 1)
        values.put("is_notification", 0)
        values.put("is_alarm", 0)

        // The content URI, internal or external audio, is chosen from where the path lives.
        val uri = MediaStore.Audio.Media.getContentUriForPath(outPath)
        // Delete the old copy, if any
        context.getContentResolver().delete(uri, "_data=?", arrayOf(outPath))
        // Inserting after the delete by _data leaves one row per file path, even when the same
        // tone is saved twice.
        val newUri = context.getContentResolver().insert(uri, values)

        // Makes the inserted entry the phone's default ringtone.
        RingtoneManager.setActualDefaultRingtoneUri(
            context,
            RingtoneManager.TYPE_RINGTONE, newUri
        )

        // newUri!! throws if the insert returned no row.
        sharedPref.SaveString(Constants.RINGTONE_KEY, newUri!!.toString())
        db.MarkSongAsSelected(
            title.toString(),
            MusicType.RINGTONE.toString(),
            duration,
            System.currentTimeMillis() / 1000, path!!, true
        )

    }

    /**
     * Tone length taken from the Intent. 0 means updateProgress asks the player for its duration
     * instead.
     */
    private var ToneDuration = 0
    internal var context: Context = context
    private lateinit var db: DBHelper

    private lateinit var mhandler: Handler
    /**
     * Maximum shown title length. InitAlertDialog lowers it to 20 before use.
     */
    private var lengthlimit = 45
    private lateinit var circleProgressBar: CircleProgressBar
    private lateinit var playPauseView: PlayPauseView
    private lateinit var sharedPref: SharedPref
    private var title: String? = null
    private lateinit var rootview:View
    private lateinit var mFile:File
    private lateinit var Cachepath: String
    /**
     * Assigned from worker threads once prepare() succeeds, and set back to null on every close
     * path after release().
     */
    internal var mPlayer: MediaPlayer? =
        null


    /**
     * Maps playback position onto the ring's 0 to 10000 scale.
     */
    private val updateProgress = object : Runnable {
        override fun run() {
            val secondmili =
                if (ToneDuration != 0) ToneDuration.toFloat() else mPlayer?.duration?.toFloat()
            val Current =
                if (mPlayer != null) mPlayer!!.currentPosition.toFloat() else null
            if (Current != null && secondmili != null) {
                // For example, position 3000 with a full length of 12000 gives 3000 / 12000 *
                // 10000 = 2500.
                val incr = Current / secondmili * 10000
                circleProgressBar.progress = incr.toInt()
                // This re-posts itself every 200 ms while a player exists. The chain stops only
                // when mPlayer is null or removeCallbacks(updateProgress) is called.
                circleProgressBar.postDelayed(this, 200)
            }
        }

    }

    private var path: String? = null

    companion object {

        var TAG = "SuggestionAlertDialog"
        /**
         * Plays a circular reveal centred on the view. hidden true grows it from radius 0 and
         * makes the view visible. hidden false shrinks it to 0 and hides the view at the end.
         */
        fun runanimation(TargetView: View, Duration: Int, hidden: Boolean) {
            // get the center for the clipping circle
            val cx = TargetView.width / 2
            val cy = TargetView.height / 2

            // A 300 x 200 view gives centre (150, 100) and radius 300, enough to cover it from the
            // middle.
            val reveal_radius = Math.max(TargetView.width, TargetView.height)
            // Below Lollipop the platform has no circular reveal, so the codetail support animator
            // is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val animator = ViewAnimationUtils
                    .createCircularReveal(TargetView, cx, cy, 0f, reveal_radius.toFloat())
                animator.setInterpolator(AccelerateDecelerateInterpolator())
                animator.setDuration(Duration)
                // The reversed animator runs from the full radius back to 0 for the hiding case.
                val animator_reverse = animator.reverse()
                if (hidden) {
                    TargetView.visibility = View.VISIBLE
                    animator.start()
                } else {
                    animator_reverse.setDuration(Duration)
                    animator_reverse
                        .addListener(object : SupportAnimator.AnimatorListener {
                            override fun onAnimationStart() {

                            }

                            override fun onAnimationEnd() {
                                // INVISIBLE keeps the view's space in the layout while hiding it.
                                TargetView.visibility = View.INVISIBLE

                            }

                            override fun onAnimationCancel() {

                            }

                            override fun onAnimationRepeat() {

                            }

                        })
                    animator_reverse.start()

                }
            } else {
                // From Lollipop on, the framework animator is used. It gets no interpolator here,
                // unlike the support path.
                if (hidden) {
                    val anim = android.view.ViewAnimationUtils.createCircularReveal(
                        TargetView, cx, cy, 0f,
                        reveal_radius.toFloat()
                    )
                    anim.duration = Duration.toLong()
                    TargetView.visibility = View.VISIBLE
                    anim.start()

                } else {

                    val anim = android.view.ViewAnimationUtils.createCircularReveal(
                        TargetView, cx, cy,
                        reveal_radius.toFloat(), 0f
                    )
                    anim.duration = Duration.toLong()

                    anim.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            TargetView.visibility = View.INVISIBLE
                        }
                    })
                    anim.start()
                }
            }

        }
    }

    /** Fades the overlay's arrows in, then out, and so on, every 700 ms until the dialog removes it. */
    class FadeRunnable(private val dialog: SuggestionAlertDialog) : Runnable {
        /**
         * Flips on each run, so the arrows alternate between alpha 1 and 0.
         */
        private var shown = false

        override fun run() {
            shown = !shown
            for (id in intArrayOf(R.id.dialog_arrow_left, R.id.dialog_arrow_right))
                // Each 600 ms fade ends before the next run 700 ms later starts another.
                dialog.rootview.findViewById<View>(id).animate().alpha(if (shown) 1f else 0f).setDuration(600)
            dialog.mhandler.postDelayed(this, 700)
        }
    }
}
