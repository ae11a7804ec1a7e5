/*
 * Part of the Firebase stand-ins in stubs/: their state belongs to the running application, as the
 * real clients' state belongs to one installed app's process.
 */
package com.google.firebase

import java.util.WeakHashMap

internal class StandInScope<T>(private val create: () -> T) {

    private val instances = WeakHashMap<Any, T>()

    @Synchronized
    fun get(): T {
        val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
        return instances.getOrPut(application, create)
    }
}
