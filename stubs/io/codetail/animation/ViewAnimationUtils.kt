/*
 * Stands in for io.codetail's ViewAnimationUtils (the circular reveal backport, not served): a
 * circular reveal for views in a RevealFrameLayout (or the layout itself), below API 21.
 */
package io.codetail.animation

import android.view.View
import io.codetail.widget.RevealFrameLayout

object ViewAnimationUtils {
    /** (centerX, centerY) is in the view's own coordinates. */
    fun createCircularReveal(view: View, centerX: Int, centerY: Int, startRadius: Float, endRadius: Float): SupportAnimator {
        val layout = view as? RevealFrameLayout ?: view.parent as RevealFrameLayout
        val dx = if (layout === view) 0 else view.left
        val dy = if (layout === view) 0 else view.top
        return SupportAnimator(layout, (centerX + dx).toFloat(), (centerY + dy).toFloat(), startRadius, endRadius)
    }
}
