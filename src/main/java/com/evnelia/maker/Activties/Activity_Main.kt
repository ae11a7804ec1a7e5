/*
 * Lists the device's music by title once storage can be read, asking for the permission first
 * where the platform requires it. Tapping a row opens Activity_Editor with that song's path and
 * title. The options menu opens the settings screen or adds the feedback fragment. The fragment's
 * chosen option comes back through OnOptionSelected, which starts a share chooser.
 */
package com.evnelia.maker.Activties

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.evnelia.maker.Fragments.Fragment_feedback_home
import com.evnelia.maker.Listeners.OnFeedbackOptionListener
import com.evnelia.maker.R

/**
 * The launcher: the device's songs by title; a tapped song opens the editor.
 */
class Activity_Main : FragmentActivity(), OnFeedbackOptionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // From Android M the permission is asked for at run time; the list is only filled once it
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        } else {
            LoadSongs()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked. A denial leaves the list empty until the activity is
        // created again.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) LoadSongs()
    }

    private fun LoadSongs() {
        val titles = ArrayList<String>()
        val paths = ArrayList<String>()
        // Only rows flagged as music are returned, sorted by title. A null cursor skips the block
        // and leaves an empty list.
        contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA),
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)?.use {
            while (it.moveToNext()) {
                // Columns follow the projection order, 0 title and 1 path. The two lists stay
                // parallel, so one list position indexes both.
                titles.add(it.getString(0))
                paths.add(it.getString(1))
            }
        }
        val list = findViewById<ListView>(R.id.song_list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, Activity_Editor::class.java)
                    .putExtra("path", paths[position]).putExtra("title", titles[position]))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> startActivity(Intent(this, Activity_Settings::class.java))
            R.id.menu_feedback -> supportFragmentManager.beginTransaction()
                    .add(R.id.main_container, Fragment_feedback_home()).addToBackStack(null).commit()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // The chosen option's title becomes the subject of a mail or message
    override fun OnOptionSelected(title: String, view: View, tag: String) {
        // Only the title is sent; view and tag are not used.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title)
        startActivity(Intent.createChooser(send, title))
    }
}
