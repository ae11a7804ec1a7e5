/*
 * Keeps the periodic SuggestionJob in step with the push settings, working from the constructor
 * because init calls setupAlarm. If ringtone push is off, every SuggestionJob is cancelled.
 * Otherwise the schedule preference picks the interval, and the job is replaced when none is
 * pending or settingChanged is true.
 */
package com.evnelia.maker.Entities

import android.content.Context
import com.evernote.android.job.JobManager
import com.evnelia.maker.Activties.Activity_Settings
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref

class SuggestionJobScheduler(internal var context: Context, internal var settingChanged: Boolean) {

    init {
        setupAlarm()
    }

    private fun setupAlarm(){

        val pendingJobs = JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG)
        var pendingJobSize = pendingJobs.size

        val pushRingtone = SharedPref(context).LoadBoolean(Activity_Settings.KEY_PREF_PUSH_RINGTONE, true)

        // push disabled: cancel pending jobs
        if (pushRingtone == false){
            JobManager.instance().cancelAllForTag(SuggestionJob.TAG)
            return
        }

        var days: Long = 7 // default weekly

        val timeSchedule = SharedPref(context).LoadString(Activity_Settings.KEY_PREF_PUSH_NOTIFICATION_SCHEDULE, "Weekly")
        // Stored label to days: monthly 28, biweekly 14, and weekly or any other value 7.
        if (timeSchedule == Constants.MONTHLY_ALARM) {
            days = 28
        } else if (timeSchedule == Constants.BIWEEKLY_ALARM) {
            days = 14
        } else if (timeSchedule == Constants.WEEKLY_ALARM) {
            days = 7
        }
        else {
            days = 7 // default weekly
        }

        // When a job is already pending and nothing changed, it is kept so its period is not
        // restarted.
        if (pendingJobSize <= 0 || settingChanged) {

            // Cancelling first leaves a single periodic request.
            JobManager.instance().cancelAllForTag(SuggestionJob.TAG)

            SuggestionJob.schedulePeriodic(days)

        }

    }

}
