/*
 * Checks how SuggestionJobScheduler turns the push settings into one periodic SuggestionJob
 * request in android-job's JobManager. Two helpers, shared with other tests, read the pending
 * periods in days and run a pending request as the platform job service would. The tests cover
 * rescheduling from the settings screen and keeping a pending period unless forced. They also
 * cover cancelling when push is turned off and the job starting SuggestionsService.
 */
package com.evnelia.maker

import android.app.Application
import android.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.JobCat
import com.evnelia.maker.Activties.Activity_Settings
import com.evnelia.maker.Entities.SuggestionJob
import com.evnelia.maker.Entities.SuggestionJobScheduler
import com.evnelia.maker.Services.SuggestionsService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs a pending request as android-job's PlatformJobService does for the JobScheduler */
fun runAsAndroidJob(context: Application, request: JobRequest): Job.Result {
    // Loads the pending request by its id, marks it started and runs it synchronously, returning
    // the job's result.
    val common = JobProxy.Common(context, JobCat("test"), request.jobId)
    val pending = common.getPendingRequest(true, false)!!
    common.markStarting(pending)
    return common.executeJobRequest(pending, null)
}

/** The pending SuggestionJob requests' periods in days */
fun suggestionPeriods() = JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG).map { TimeUnit.MILLISECONDS.toDays(it.intervalMs) }

@RunWith(RobolectricTestRunner::class)
class SuggestionScheduleTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * commit() writes at once, so the next scheduler call reads the new value.
     */
    private fun schedule(value: String) = prefs.edit().putString(Activity_Settings.KEY_PREF_PUSH_NOTIFICATION_SCHEDULE, value).commit()

    // android-job's JobManager is a singleton that outlives a test
    @Before
    fun clearJobs() { JobManager.instance().cancelAll() }

    @Test
    fun changingTheScheduleInSettingsReschedules() {
        SuggestionJobScheduler(app, false)
        // With no stored schedule the period is 7 days.
        assertEquals(listOf(7L), suggestionPeriods())
        Robolectric.buildActivity(Activity_Settings::class.java).setup()
        // Changing the preference while the settings screen is alive reschedules, to 28 days for
        // Monthly.
        schedule("Monthly")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(28L), suggestionPeriods())
    }

    @Test
    fun pendingRequestKeepsItsPeriodUntilChangedAndPushOffCancels() {
        schedule("Biweekly")
        SuggestionJobScheduler(app, false)
        schedule("Monthly")
        // A second call with false keeps the pending 14-day request despite the new Monthly value;
        // passing true replaces it.
        SuggestionJobScheduler(app, false)
        assertEquals(listOf(14L), suggestionPeriods())
        SuggestionJobScheduler(app, true)
        assertEquals(listOf(28L), suggestionPeriods())
        prefs.edit().putBoolean(Activity_Settings.KEY_PREF_PUSH_RINGTONE, false).commit()
        SuggestionJobScheduler(app, false)
        // With push ringtone off, scheduling cancels the request.
        assertEquals(listOf<Long>(), suggestionPeriods())
    }

    @Test
    fun suggestionJobStartsTheService() {
        SuggestionJobScheduler(app, false)
        val request = JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG).single()
        // Running the request succeeds and starts SuggestionsService.
        assertEquals(Job.Result.SUCCESS, runAsAndroidJob(app, request))
        assertEquals(SuggestionsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
