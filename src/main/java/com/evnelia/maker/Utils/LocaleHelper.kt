package com.evnelia.maker.Utils

import android.content.Context
import java.util.Locale

object LocaleHelper {

    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"

    /**
     * Applies the saved language, or the device's when none is saved, to the context's resources.
     */
    fun onCreate(context: Context?) {
        val language = SharedPref(context).LoadString(SELECTED_LANGUAGE, Locale.getDefault().language)
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = context!!.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
