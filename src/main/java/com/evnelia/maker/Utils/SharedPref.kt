/*
 * Wraps the default SharedPreferences with typed save, load and remove calls. Saves are applied
 * asynchronously, and loads return the given default when a key is missing.
 */
package com.evnelia.maker.Utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The app's default SharedPreferences, the same ones the settings screen writes.
 */
class SharedPref(context: Context?) {

    /**
     * A null context throws here.
     */
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context!!)

    fun SaveString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    /**
     * A stored null also yields the default.
     */
    fun LoadString(key: String, defaultValue: String): String = preferences.getString(key, defaultValue) ?: defaultValue

    fun SaveBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun LoadBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun SaveInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun LoadInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun RemoveValue(key: String) = preferences.edit().remove(key).apply()
}
