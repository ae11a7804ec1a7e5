/*
 * An Application subclass that stores itself as a process-wide singleton when constructed and
 * lazily builds a single-consumer background job queue. On startup it syncs a remote-config flag
 * into shared preferences, registers a job creator, schedules suggestion jobs and applies the
 * locale. Companion helpers expose the instance, recognition settings and a music cache path.
 */
package com.evnelia.maker

import android.app.Application
import android.content.Context
import android.os.Environment
import android.support.multidex.MultiDex

import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.evnelia.maker.Entities.AppJobCreator
import com.evnelia.maker.Entities.SuggestionJobScheduler
import com.evnelia.maker.Utils.Constants
import com.evnelia.maker.Utils.LocaleHelper
import com.evnelia.maker.Utils.SharedPref

import java.util.HashMap

class UILapplication : Application() {

    /**
     * Assigned during construction, so get() works before onCreate runs.
     */
    init {
        instance = this
    }

    /**
     * Synchronized so concurrent first callers cannot build two queues, and the private setter
     * leaves configureJobManager as the only writer.
     */
    @get:Synchronized
    var jobManager: JobManager? = null
        get() {
            if (field == null) {
                configureJobManager()
            }
            return field
        }
        private set

    /** The secondary dex files are installed here, before content providers and onCreate load classes. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Accessing the getter creates the job queue if needed
        jobManager
        CheckFireBaseRemoteConfigs(this)
        // Fully qualified because the imported JobManager name belongs to the other job queue
        // library.
        com.evernote.android.job.JobManager.create(this).addJobCreator(AppJobCreator())
        SuggestionJobScheduler(this, false)

        LocaleHelper.onCreate(this)
    }

    private fun configureJobManager() {
        // Minimum and maximum of one consumer make queued jobs run one at a time, and an idle
        // consumer is kept alive for 120 seconds.
        val config = Configuration.Builder(this).minConsumerCount(1).maxConsumerCount(1).loadFactor(1).consumerKeepAlive(120)
        jobManager = JobManager(config.build())
    }

    companion object {

        lateinit var instance: UILapplication


        fun CheckFireBaseRemoteConfigs(context: Context) {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val remoteconfigsettings = FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build()

            firebaseRemoteConfig.apply {
                // Values fetched on an earlier launch are activated now, and this listener never
                // activates the new fetch, so getBoolean reads the previously activated value, or
                // false if none exists.
                activateFetched()
                setConfigSettings(remoteconfigsettings)
                // A cache expiration of 0 asks for a server fetch on every call, and the listener
                // runs whether the fetch succeeds or fails.
                fetch(0).addOnCompleteListener {
                    val mRecToggle = getBoolean(Constants.KEY_REC_CHECK)
                    SharedPref(context).SaveBoolean(Constants.KEY_REC_CHECK, mRecToggle)
                }
            }

        }

        fun GetAcrcloudConfigurations(context: Context): HashMap<String, Any?> {
            val acrCloudConfig = HashMap<String, Any?>()
            // Credentials come from string resources, and the timeout is 10.
            acrCloudConfig["access_key"] = context.getString(R.string.ACRCLOUD_ACCESS_KEY)
            acrCloudConfig["access_secret"] = context.getString(R.string.ACRCLOUD_ACCESS_SECRET)
            acrCloudConfig["host"] = "identify-eu-west-1.acrcloud.com"
            acrCloudConfig["debug"] = true
            acrCloudConfig["timeout"] = 10
            return acrCloudConfig
        }

        fun get(): UILapplication {
            return instance
        }


        fun getMusicCache(): String {
            // Yields "<external storage>/<app_name>/Cache/Music/", whose trailing slash lets
            // callers append file names directly.
            return Environment.getExternalStorageDirectory().toString() + "/" + UILapplication.get().getString(R.string.app_name) + "/" + "Cache/Music/"
        }
    }
}
