/*
 * Persisted birbit job-queue job, with priority 1 and a five-second delay, that builds and caches
 * waveform data for one audio file. onRun does nothing when the cache file already exists.
 * Otherwise it decodes the file, computes every zoom level, saves the cache and posts
 * WaveFormCompletionEvent on EventBus.
 */
package com.evnelia.maker.Entities

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.evnelia.maker.SoundEditor.CheapSoundFile
import com.evnelia.maker.UILapplication
import org.greenrobot.eventbus.EventBus
import java.io.File

class WaveFormJob(private val filePath: String) :
    Job(Params(PRIORITY).setDelayMs(5000L).persist()) {
    override fun onAdded() {}

    @Throws(Throwable::class)
    override fun onRun() {
        val mFile = File(filePath)

        // The cache name is the music cache path plus filePath.hashCode(), so one path always maps
        // to one file.
        val cacheFilePath = UILapplication.getMusicCache() + filePath.hashCode()
        val file = File(cacheFilePath)

        // A failure is thrown on, so the job's retry policy below applies.
        if (!file.exists() && file.length() <= 0) {
            val mSoundFile = CheapSoundFile.create(mFile.absolutePath, null)
            // When create returns null, no cache is written and no event is posted.
            if (mSoundFile != null) {
                mSoundFile.computeDoublesForAllZoomLevels()
                mSoundFile.SaveCache(filePath)

                EventBus.getDefault().post(WaveFormCompletionEvent(filePath))
            }
        }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
    }

    override fun shouldReRunOnThrowable(
        throwable: Throwable,
        runCount: Int,
        maxRunCount: Int
    ): RetryConstraint? {
        // Any throwable leads to a retry, with exponential backoff from a 1000 ms base.
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    companion object {
        val PRIORITY: Int = 1
    }
}
