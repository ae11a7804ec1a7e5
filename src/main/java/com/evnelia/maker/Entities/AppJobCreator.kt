/*
 * Builds the android-job Job for a tag; tags other than the two known ones give null.
 */
package com.evnelia.maker.Entities

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class AppJobCreator : JobCreator {

    override fun create(tag: String): Job? = when (tag) {
        SuggestionJob.TAG -> SuggestionJob()
        MusicInfoJob.TAG -> MusicInfoJob()
        else -> null
    }
}
