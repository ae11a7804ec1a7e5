/*
 * Starts Activity_Main under Robolectric with the shared fake media store registered, then checks
 * what app start leaves behind. The first start must leave exactly one SuggestionJob request
 * pending and KEY_REC_CHECK false. A further CheckFireBaseRemoteConfigs call, run through the main
 * looper, must then turn KEY_REC_CHECK true.
 */
package com.evnelia.maker

import com.evernote.android.job.JobManager
import com.evnelia.maker.Activties.Activity_Main
import com.evnelia.maker.Entities.SuggestionJob
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsWithMainScreenAndSchedulesSuggestions() {
        TestSongs.registerMediaStore()
        val activity = Robolectric.buildActivity(Activity_Main::class.java).setup().get()
        // Runs the tasks that setup() posted to the main looper, so the job count below sees their
        // effect.
        ShadowLooper.idleMainLooper()
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG).size)
        // Nothing fetched was active at the first start; a second check activates the first fetch
        assertFalse(SharedPref(activity).LoadBoolean(Constants.KEY_REC_CHECK, true))
        UILapplication.CheckFireBaseRemoteConfigs(activity)
        ShadowLooper.idleMainLooper()
        assertTrue(SharedPref(activity).LoadBoolean(Constants.KEY_REC_CHECK, false))
    }
}
