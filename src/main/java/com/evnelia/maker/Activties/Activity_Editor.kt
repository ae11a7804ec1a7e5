/*
 * Cuts one song, given as path and title extras, between start and end seconds typed by the user.
 * Save validates both fields and starts Cut on a worker thread. Cut parses the song, converts
 * milliseconds to frames, and writes an MP3 copy; if that throws, it writes a WAV file named by
 * RingtoneFile instead. It then passes the cut to MusicInfoUploader and broadcasts it under the
 * DialogReceiver action. Any failure is logged and shown as a toast.
 */
package com.evnelia.maker.Activties

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.Entities.MusicInfoUploader
import com.evnelia.maker.Entities.WaveFormJob
import com.evnelia.maker.Models.MusicType
import com.evnelia.maker.R
import com.evnelia.maker.SoundEditor.CheapSoundFile
import com.evnelia.maker.UILapplication
import com.evnelia.maker.Utils.Constants
import java.io.File

/**
 * Cuts the song given by the "path" and "title" extras from a start to an end (seconds), shares
 * the cut and opens it in the overlay.
 */
class Activity_Editor : Activity() {
    private lateinit var path: String
    private lateinit var title: String
    private lateinit var startField: EditText
    private lateinit var endField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        // Both extras are required; a launch without them throws here.
        path = intent.getStringExtra("path")!!
        title = intent.getStringExtra("title")!!
        findViewById<TextView>(R.id.editor_title).text = title
        startField = findViewById(R.id.editor_start)
        endField = findViewById(R.id.editor_end)
        findViewById<TextView>(R.id.editor_save).setOnClickListener { Save() }
        UILapplication.get().jobManager!!.addJobInBackground(WaveFormJob(path))
    }

    private fun Save() {
        // Blank or non-numeric text gives null, which the first two branches report on its field.
        val start = startField.text.toString().toDoubleOrNull()
        val end = endField.text.toString().toDoubleOrNull()
        when {
            start == null -> startField.error = getString(R.string.editor_required)
            end == null -> endField.error = getString(R.string.editor_required)
            // Equal times are rejected too, so Cut only ever receives end > start, e.g. 1.5 and 4
            // become Cut(1500, 4000).
            end <= start -> endField.error = getString(R.string.editor_end_after_start)
            else -> Thread { Cut((start * 1000).toInt(), (end * 1000).toInt()) }.start()
        }
    }

    private fun Cut(startMs: Int, endMs: Int) {
        try {
            // Throws for a missing file, an extension other than mp3 or wav, or a song with no
            // frames; the outer catch reports all three.
            val soundFile = CheapSoundFile.create(path, null)
            // Must run before pixelsToMillisecs, since mLenByZoomLevel is empty until then.
            soundFile.computeDoublesForAllZoomLevels()
            // The time at which the last pixel starts. For example, 1000 frames at 44100 Hz with
            // 1152 samples each gives pixel 999, and 999·1000·1152/44100 + 0.5 → 26096 ms.
            val songDuration = soundFile.pixelsToMillisecs(soundFile.mLenByZoomLevel[soundFile.mZoomLevel] - 1)
            val startFrame = soundFile.secondsToFrames(startMs * 0.001)
            // Both ends are rounded to frames separately: at 44100/1152, 1.5 s → 57 and 4 s → 153,
            // giving 96 frames.
            val numFrames = soundFile.secondsToFrames(endMs * 0.001) - startFrame
            var outputFile = RingtoneFile(".mp3")
            try {
                // CheapWAV keeps the base WriteFile, which throws, so a WAV source always takes
                // the catch branch.
                soundFile.WriteFile(outputFile, startFrame, numFrames, false, false, 0)
            } catch (e: Exception) {
                // As in SuggestionsService: the partial MP3 goes and the cut is written as WAV
                outputFile.delete()
                outputFile = RingtoneFile(".wav")
                soundFile.writewavfile(outputFile, startFrame, numFrames, false, false, 0)
            }
            MusicInfoUploader(this, title, path, songDuration, startMs.toDouble(), endMs.toDouble(), MusicType.RINGTONE.toString())
            sendBroadcast(Intent("DialogReceiver")
                    .putExtra(DBHelper.MUSIC_COLUMN_title, title)
                    .putExtra(DBHelper.MUSIC_COLUMN_path, path)
                    .putExtra(Constants.KEY_SAVED_RINGTONE_PATH, outputFile.path)
                    .putExtra(Constants.KEY_TONE_DURATION, endMs - startMs))
        } catch (e: Exception) {
            Log.e("Activity_Editor", "Cut failed", e)
            // Cut runs off the main thread, so the toast is posted back to the UI thread.
            runOnUiThread { Toast.makeText(this, R.string.editor_failed, Toast.LENGTH_LONG).show() }
        }
    }

    // <external storage>/<app_name>/RingTone/<title's letters and digits><extension>, as
    // SuggestionsService names its cuts
    private fun RingtoneFile(extension: String): File {
        val dir = File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/RingTone")
        dir.mkdirs()
        // Two titles that filter to the same letters and digits write to the same file.
        return File(dir, title.filter { it.isLetterOrDigit() } + extension)
    }
}
