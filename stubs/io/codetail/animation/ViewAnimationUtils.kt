package io.codetail.animation

import android.view.View

// SKELETON: compiles only; its issue writes the stand-in
object ViewAnimationUtils {
    fun createCircularReveal(view: View, centerX: Int, centerY: Int, startRadius: Float, endRadius: Float): SupportAnimator = SupportAnimator()
}
