/*
 * Starts SuggestionsService each time this periodic job runs. SuggestionJobScheduler sets its
 * interval through schedulePeriodic.
 */
package com.evnelia.maker.Entities

import android.content.Intent
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evnelia.maker.Services.SuggestionsService
import java.util.concurrent.TimeUnit

class SuggestionJob : Job() {

    override fun onRunJob(params: Params): Result {

        val msgIntent = Intent(context, SuggestionsService::class.java)
        context.startService(msgIntent)

        return Result.SUCCESS
    }

    companion object {

        const val TAG = "SuggestionJob_tag"

        fun schedulePeriodic(days : Long?){

            // The period is the given number of days with a two-day flex, so 7 gives a 7-day
            // period. A null days throws, and a connected network is required.
            val myJob = JobRequest.Builder(SuggestionJob.TAG)
                .setPeriodic(TimeUnit.DAYS.toMillis(days!!), TimeUnit.DAYS.toMillis(2))
                .setUpdateCurrent(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .build()

            myJob.schedule()

        }
    }

}
