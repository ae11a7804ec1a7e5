/*
 * Shows the preference screen inflated from R.xml.settings. While it is visible, it listens for
 * changes to the two push settings and rebuilds the suggestion schedule when either one changes.
 */
package com.evnelia.maker.Activties

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import com.evnelia.maker.Entities.SuggestionJobScheduler
import com.evnelia.maker.R

/**
 * The platform's preference screen; its values live in the default preferences SharedPref reads.
 */
class Activity_Settings : PreferenceActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings)
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and dropped in onPause. Changes made while the screen is not
        // showing do not reach this listener.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A changed push setting reschedules the periodic suggestion job
        if (key == KEY_PREF_PUSH_RINGTONE || key == KEY_PREF_PUSH_NOTIFICATION_SCHEDULE) {
            // Constructed with true each time one of the two push keys changes.
            SuggestionJobScheduler(this, true)
        }
    }

    companion object {
        const val KEY_PREF_User_Name = "pref_user_name"
        const val KEY_PREF_PUSH_RINGTONE = "pref_push_ringtone"
        const val KEY_PREF_PUSH_NOTIFICATION_SCHEDULE = "pref_push_notification_schedule"
    }
}
