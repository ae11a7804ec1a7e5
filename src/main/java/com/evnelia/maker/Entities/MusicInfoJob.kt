/*
 * Runs a one-off background job, queued with the Evernote android-job library, that reads a saved
 * music entry from SharedPref. It passes the entry's title, path, duration, start point, end point
 * and type to a new MusicInfoUploader. scheduleTask queues it, so those values must be saved
 * before the job fires.
 */
package com.evnelia.maker.Entities

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evnelia.maker.Models.MusicType
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref

class MusicInfoJob : Job() {

    override fun onRunJob(params: Params): Result {

        val sharedPref: SharedPref = SharedPref(context)

        val title = sharedPref.LoadString(Constants.FIREBASE_MUISC_TITLE_NODE, "null")
        val path = sharedPref.LoadString(Constants.FIREBASE_MUISC_PATH_NODE, "null")
        val duration = sharedPref.LoadInt(Constants.FIREBASE_MUISC_DURATION_NODE, 0)
        // Start and end points are stored as strings and parsed to Double here.
        val startPoint = sharedPref.LoadString(Constants.FIREBASE_MUISC_START_POINT_NODE, "null").toDouble()
        val endPoint = sharedPref.LoadString(Constants.FIREBASE_MUISC_END_POINT_NODE, "null").toDouble()
        // When no type is stored, the RINGTONE name is used.
        val type = sharedPref.LoadString(Constants.FIREBASE_MUISC_TYPE_NODE, MusicType.RINGTONE.toString())

        MusicInfoUploader(context, title, path, duration, startPoint, endPoint, type)

        // SUCCESS is returned once the uploader is constructed, so no retry is asked for.
        return Result.SUCCESS
    }

    companion object {

        const val TAG = "MusicInfoJob_tag"

        fun scheduleTask(){

            // The job runs once, 30 to 40 seconds after scheduling, and only on a connected
            // network. setUpdateCurrent replaces a pending request with the same tag instead of
            // adding a second one.
            val myJob = JobRequest.Builder(TAG)
                .setExecutionWindow(30 * 1000L, 40 * 1000L)
                .setUpdateCurrent(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .build()

            myJob.schedule()
        }

    }

}
