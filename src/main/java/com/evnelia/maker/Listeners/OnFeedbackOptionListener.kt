/*
 * Callback through which a feedback option reports its title, view and tag.
 */
package com.evnelia.maker.Listeners

import android.view.View

interface OnFeedbackOptionListener {
    fun OnOptionSelected(title: String, view: View, tag: String)
}
