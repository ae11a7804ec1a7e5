/*
 * Stand-in for Firebase Remote Config (its config server can't be had here, and the served
 * versions lack these calls). fetch completes with the values of remote_config.properties, which
 * stands in for what the server serves; activateFetched applies the last fetched values.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.StandInScope
import java.util.Properties

class FirebaseRemoteConfig private constructor() {

    private var fetched: Properties? = null
    private var active = Properties()
    private var settings: FirebaseRemoteConfigSettings? = null

    @Synchronized
    fun activateFetched(): Boolean {
        val values = fetched ?: return false
        active = values
        fetched = null
        return true
    }

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    @Synchronized
    fun fetch(cacheExpirationSeconds: Long): Task<Void> {
        val served = Properties()
        FirebaseRemoteConfig::class.java.getResourceAsStream("remote_config.properties")?.use { served.load(it) }
        fetched = served
        return Tasks.forResult(null)
    }

    @Synchronized
    fun getBoolean(key: String): Boolean = active.getProperty(key)?.toBoolean() ?: false

    companion object {
        private val instances = StandInScope { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instances.get()
    }
}
