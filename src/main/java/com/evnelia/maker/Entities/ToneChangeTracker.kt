package com.evnelia.maker.Entities

import android.content.Context
import android.media.RingtoneManager
import com.evnelia.maker.DataBase.DBHelper
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref

/**
 * When the user has replaced the ringtone the app last set, forgets its URI and marks the latest
 * chosen ringtone song as no longer chosen, so that suggestions don't rest on a dropped tone.
 */
class ToneChangeTracker(internal var context: Context) {
    init {
        val sharedPref = SharedPref(context)
        val stored = sharedPref.LoadString(Constants.RINGTONE_KEY, "")
        val current = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
        if (stored != "" && stored != current?.toString()) {
            sharedPref.RemoveValue(Constants.RINGTONE_KEY)
            val db = DBHelper.getInstance(context)
            db.LatestChosen(0, Constants.RINGTONE_KEY)?.let {
                db.MarkSongAsSelected(it.musicTitle!!, Constants.RINGTONE_KEY, 0, System.currentTimeMillis() / 1000, it.musicPath!!, false)
            }
        }
    }
}
